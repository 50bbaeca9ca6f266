/*
 * Static helpers for an Android app that hosts mini apps in WebViews. They cover per-app key-value
 * storage through MMKV, a shared loading popup, file and asset copying, image compression and
 * encoding, the clipboard, location, camera and gallery launches, device details and unit
 * conversions. getMiniAppPermission and saveUsageRecord keep JSON text through getMmkvValue and
 * putMmkvValue, and saveUsageRecord orders records with sortByTime. getDeviceInfo builds on
 * formatFileSize and getNetworkType. showPopup stores its popup in the static popupView field,
 * which dismissPopup closes, so the two are used in pairs and only the latest popup is tracked.
 */
package com.ralbetro.creator.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.lxj.xpopup.XPopup;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.lxj.xpopup.core.BasePopupView;
import com.tencent.mmkv.MMKV;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ByteEncoder;
import unnamed.QrCodeReader;
import unnamed.AnalyticsTracker;
import unnamed.NetworkUtils;
import unnamed.BitmapDecoder;

/**
 * Declared abstract and holding only static members, so callers reach everything through the class
 * name.
 */
public abstract class AppUtils {

    /**
     * Last loading popup opened by showPopup and read by dismissPopup; each showPopup call
     * overwrites it, so an earlier popup still on screen can no longer be closed from here.
     */
    public static BasePopupView popupView;
    /**
     * Looks up the platform dimension "status_bar_height" by name in the android package;
     * getIdentifier returns 0 when no such resource exists, and the method then returns 0 instead
     * of throwing.
     */
    public static int getStatusBarHeight(Resources res){
        int result = 0;

        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            //重点
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reads the versionName declared for the app's own package, querying PackageManager with no
     * extra flags.
     */
    public static String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    /**
     * Returns the stored "true"/"false" string for one permission type ("photo", "camera" or
     * "location") of a mini app. The MMKV store id is "miniapp" plus the session id for type 1 or
     * plus the cached name for type 2; any other type uses plain "miniapp". A type missing from
     * the JSON makes getString throw, rethrown as RuntimeException.
     */
    public static String getMiniAppPermission(Context context, int miniAppType, String type){
        String miniAppName = "miniapp";
        String empowerJson = "";
        switch (miniAppType){
            // For example, a session id of 42 gives the store id "miniapp42", so each session
            // keeps its own grants.
            case 1: miniAppName = miniAppName + MainApplication.SessionState.sessionId; break;
            case 2: miniAppName = miniAppName + MainApplication.CacheState.name; break;
        }

        empowerJson = (String)getMmkvValue(context, miniAppName, "empower", StorageType.String);
        // A String read of a missing key comes back as "", which marks a mini app seen for the
        // first time; all three grants are then seeded as "false" and saved, so later reads find
        // them.
        if ("".equals(empowerJson)){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("photo", "false");
                jsonObject.put("camera", "false");
                jsonObject.put("location", "false");
                empowerJson = jsonObject.toString();
                putMmkvValue(context, miniAppName, "empower", empowerJson);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            JSONObject jsonObject = new JSONObject(empowerJson);
            return jsonObject.getString(type);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** 小程序用户信息授权弹窗（type "1" 全屏、"2" 半屏）：发到主线程后立即返回，用户选定后回调 */
    public static void checkUserInfo(Context context, String userInfo, String type, unnamed.AuthorizationCallback callback) {
        // Posting to a main-looper Handler lets callers on any thread show UI. Neither an outside
        // tap nor Back closes the popup, and the callback is handed to EmpowerCustomPop.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> new XPopup.Builder(context)
                .dismissOnTouchOutside(false).dismissOnBackPressed(false)
                .asCustom(new com.ralbetro.creator.customView.EmpowerCustomPop(context, userInfo, type, callback)).show());
    }

    /** 小程序定位：取到位置后执行当前小程序页面的 GetLocation('经度','纬度') */
    @android.annotation.SuppressLint("MissingPermission")
    public static void getLocation(Activity activity) {
        // The MissingPermission suppression means the caller must already hold location
        // permission; without it requestLocationUpdates throws SecurityException.
        android.location.LocationManager manager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly set to true, getBestProvider returns only an enabled provider, or null
        // when none is enabled, which is the case the toast reports by asking the user to turn on
        // location services.
        String provider = manager.getBestProvider(new android.location.Criteria(), true);
        if (provider == null) {
            unnamed.ToastUtil.show("请开启定位服务");
            return;
        }
        // Updates are requested at most every 1000 ms or 1 metre and delivered on the main looper,
        // so the listener can call into the activity's WebView directly.
        manager.requestLocationUpdates(provider, 1000, 1, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                // Removing the listener on the first fix turns the continuous request into a
                // one-shot read; without it the page would receive GetLocation calls repeatedly.
                manager.removeUpdates(this);
                // Longitude comes first and latitude second, both as quoted JS strings, e.g.
                // GetLocation('116.4','39.9'); activities of any other type get no script.
                String js = "GetLocation('" + location.getLongitude() + "','" + location.getLatitude() + "')";
                if (activity instanceof com.ralbetro.creator.miniApp.MiniAppMainActivity) {
                    ((com.ralbetro.creator.miniApp.MiniAppMainActivity) activity).evaluateScript(js);
                } else if (activity instanceof com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity) {
                    ((com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity) activity).evaluateJs(js);
                }
            }
        }, android.os.Looper.getMainLooper());
    }

    /**
     * Writes one value into the MMKV store named appName, choosing the typed put from the runtime
     * class of data. Only String, Integer, Float and Boolean are written; null, Long, Double and
     * anything else are ignored without error, as is a null context. Read values back with
     * getMmkvValue and the matching StorageType.
     */
    public static void putMmkvValue(Context context, String appName, String key, Object data) {
        if (context != null) {
            MMKV kv = MMKV.mmkvWithID(appName, Context.MODE_PRIVATE);
            if (data instanceof String) {
                kv.putString(key, String.valueOf(data));
            } else if (data instanceof Integer) {
                kv.putInt(key, Integer.parseInt(String.valueOf(data)));
            } else if (data instanceof Float) {
                kv.putFloat(key, Float.parseFloat(String.valueOf(data)));
            } else if (data instanceof Boolean) {
                kv.putBoolean(key, Boolean.parseBoolean(String.valueOf(data)));
            }
        }
    }

    /**
     * Reads the whole file at path as UTF-8 in a single read sized by available(). Any exception,
     * such as a missing file, is swallowed and "" returned, so callers cannot tell an empty file
     * from a failed read.
     */
    public static String readFileText(String path) {
        String text = "";

        try {
            File file = new File(path);
            InputStream in = new FileInputStream(file);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            text = new String(buffer, StandardCharsets.UTF_8);

        } catch (Exception ignored) {}

        return text;
    }

    /**
     * Opens a modal loading popup titled with message; Back, outside taps and dragging cannot
     * close it, so it stays until dismissPopup is called.
     */
    public static void showPopup(Context context, String message){
        popupView = new XPopup.Builder(context).dismissOnBackPressed(false).dismissOnTouchOutside(false).hasShadowBg(false).enableDrag(false).asLoading().setTitle(message).show();
        AnalyticsTracker.log("show");
    }

    /**
     * Sorts the list in place, newest first, by the "time" field parsed as a long. The arguments
     * are compared reversed, so times 200 and 100 put 200 first. Pairs that are not both
     * JSONObjects compare as equal. Below API 24, List.sort is unavailable and the list is left as
     * it was. A "time" that is missing or not numeric makes Long.parseLong throw
     * NumberFormatException out of the sort.
     */
    public static void sortByTime(List list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.sort(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
                        JSONObject jsonObject1 = (JSONObject) o1;
                        JSONObject jsonObject2 = (JSONObject) o2;

                        long timestamp1 = Long.parseLong(jsonObject1.optString("time"));
                        long timestamp2 = Long.parseLong(jsonObject2.optString("time"));

                        return Long.compare(timestamp2, timestamp1);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Appends a message to a daily file tbslog/log-<mark>-yyyy-MM-dd.txt under the app's external
     * files directory, so one file gathers a day's messages for one mark. Each entry starts with
     * CRLF, then HH:mm:ss and two spaces. Nothing is written unless external storage is mounted,
     * and errors only go to logcat under the tag PUSHLOG.
     */
    public static void writeLog(Context context, String mark, String sMsg) {
        String FILEPATH = context.getExternalFilesDir(null).getPath() + "/tbslog/";
        //日志文件格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String logDate = dateFormat.format(new Date());
        String logTime = timeFormat.format(new Date());
        logTime = logTime+"  ";
        String FILENAME = "log"+"-"+mark+"-"+logDate+".txt";
        FileOutputStream fos;
        sMsg = "\r\n"+logTime+sMsg;

        try{
            if(Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)){
                File file=new File(FILEPATH);
                if(!file.exists()){
                    file.mkdirs();//创建文件夹
                }
                // Append mode keeps earlier entries of the same day; getBytes uses the platform
                // default charset.
                fos = new FileOutputStream(FILEPATH+FILENAME,true);
                fos.write(sMsg.getBytes());//写入sd卡中
                fos.close();//关闭输出流
            }
        } catch (Exception e) {
            Log.e("PUSHLOG", "an error occured while writing file log...", e);
        }
    }

    /**
     * A saturation of 0 removes all colour. Applied as the paint of a hardware layer on the decor
     * view, it renders the whole window and every child in grayscale until the layer type is
     * changed.
     */
    public static void setGrayscale(Activity activity) {
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        View decorView = activity.getWindow().getDecorView();
        decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Expects JSON with a "Base64" field; if parsing fails, base64 keeps its initial value and is
     * still passed to BitmapDecoder. Returns "" when no bitmap comes back, otherwise whatever
     * QrCodeReader.read returns.
     */
    public static String decodeBase64Image(String json) {
        String text = "";
        String base64 = "";

        try {
            JSONObject jsonObject = new JSONObject(json);
            base64 = jsonObject.getString("Base64");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapDecoder.decodeBase64(base64);
        if (bitmap != null) {
            text = QrCodeReader.read(bitmap);
        }

        return text;
    }

    /**
     * Vibrates once for 50 milliseconds; the app needs the VIBRATE permission.
     */
    public static void vibrate(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    }

    /**
     * Encodes the bitmap as JPEG at quality 35, so the result is lossy and has no alpha, then as
     * Base64 with NO_WRAP, which gives one line with no newlines. A null bitmap yields null, as
     * does an IOException.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 35, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Compresses to PNG, which is lossless, so Bitmap.compress ignores the quality hint. With
     * needRecycle set, the bitmap is recycled after compressing and must not be used again by the
     * caller.
     */
    public static byte[] bitmapToBytes(Bitmap bm, boolean needRecycle,int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, quality, os);
        if (needRecycle) {
            bm.recycle();
        }
        byte[] result = os.toByteArray();
        try {
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * First sets the primary clip to its current value, then replaces it with a plain-text clip
     * with empty label and text; any exception from the clipboard service is printed and ignored.
     */
    public static void clearClipboard(Context context){
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {
                clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                ClipData data = ClipData.newPlainText("", "");
                clipboard.setPrimaryClip(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every key from the MMKV store named appName, which undoes all putMmkvValue writes
     * for it; a null context does nothing.
     */
    public static void clearMmkv(Context context, String appName) {
        if (context != null) {
            MMKV kv = MMKV.mmkvWithID(appName, Context.MODE_PRIVATE);
            kv.clear();
        }
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED; the view's window
     * token is used, so the view should be attached to a window.
     */
    public static void hideKeyboard(View view) {
        Context context = view.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Re-encodes the image at path fileName as JPEG into ckb/compress/<savePath> under the
     * external files directory, replacing any earlier output. percent is a fraction: 0 returns
     * null at once, and the result is null when decoding or compressing fails. Bitmap.compress
     * accepts quality 0 to 100, so percent should not exceed 1.
     */
    public static File compressImage(Context context, String fileName, String savePath, float percent) throws IOException {
        if(0 == percent){
            return null;
        }

        String path = context.getExternalFilesDir(null).getPath() + "/ckb/compress";

        File fileDir = new File(path);
        File file = new File(fileDir, savePath);
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        BitmapFactory.Options options = new BitmapFactory.Options();
        FileOutputStream fileOS = new FileOutputStream(file);

        Bitmap bmp = BitmapFactory.decodeFile(fileName, options);

        // For example, 0.6 gives quality 60, and any negative percent gives 100.
        int quality = percent > 0 ? (int) (percent * 100) : 100;

        //图片压缩质量压缩
        if (bmp != null && bmp.compress(Bitmap.CompressFormat.JPEG, quality, fileOS)) {
            fileOS.flush();
            fileOS.close();
            return file;
        }
        fileOS.close();

        return null;
    }

    /**
     * Copies an asset file or a whole asset folder to outfile_path by recursion. AssetManager.list
     * returns an empty array for a file, so an empty listing is copied as one file. Otherwise each
     * child is copied under the matching output subpath. An empty folder or a missing path also
     * lists as empty; opening it then throws, and the exception is printed.
     */
    public static void copyAssets(Context context, String assets_path, String outfile_path) {
        try {
            String[] filenames = context.getResources().getAssets().list(assets_path);

            // Parent folders are created first so the FileOutputStream can open the target path.
            if (filenames.length <= 0) {
                File outFile = new File(outfile_path);
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                InputStream assetStream = context.getResources().getAssets().open(assets_path);
                FileOutputStream fos = new FileOutputStream(new File(outfile_path));
                byte[] buffer = new byte[1024];
                int read;
                while ((read = assetStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();
                fos.close();
                assetStream.close();
            } else {
                for (String filename : filenames) {
                    // Asset paths are relative and have no leading slash, so a root of "", "/" or
                    // null uses the bare name. For example, "web" and "index.html" give
                    // "web/index.html", copied to outfile_path/index.html.
                    String childPath =
                            null == assets_path
                                    || "".equals(assets_path)
                                    || "/".equals(assets_path)
                                    ? filename
                                    : assets_path.endsWith("/")
                                            ? assets_path + filename
                                            : assets_path + "/" + filename;
                    copyAssets(context, childPath, outfile_path + "/" + filename);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on success and -1 when either path is empty, the source does not exist, or any
     * exception occurs while copying. An existing target is deleted before the copy starts.
     */
    public static int copyFile (String oldPath, String newPath) {
        File newFile = new File(newPath);

        if(TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)){
            return -1;
        }

        File file = new File(oldPath);

        if (!file.exists()) {
            return -1;
        } else {
            if (newFile.exists()) {
                newFile.delete();
            }

            try {
                InputStream inStream = new FileInputStream(oldPath);
                OutputStream fileOutputStream = new FileOutputStream(newPath);

                int byteRead = 0;

                byte[] buffer = new byte[1024];

                while ((byteRead = inStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }

                inStream.close();
                fileOutputStream.close();
            }  catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return 0;
    }

    /**
     * Measures the time from dateString until now. Both ends use the same pattern: seconds
     * precision for type 2, minutes otherwise. Type 0 gives total hours, 1 the minute part, 2 the
     * second part, and any other type the hour part within a day. A gap of 1 day, 2 h and 30 min
     * gives 26, 30, 0 and 2. A parse failure returns 0, and a future dateString gives negative
     * parts.
     */
    public static long getTimeDifference(String dateString, int type) {
        long time = 0;

        DateFormat format = new SimpleDateFormat(type == 2 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.getDefault());
        // Formatting now and parsing it back drops precision below the pattern's unit, so both
        // ends are truncated the same way before subtracting.
        String now = format.format(new Date(System.currentTimeMillis()));;

        try {
            long endTime = format.parse(now).getTime();// 从结束时间毫秒数
            long startTime = format.parse(dateString).getTime();//减去开始时间毫秒数

            long difference = endTime - startTime;
            long dayRemainder = difference % (1000 * 60 * 60 * 24);
            long day = difference / (24 * 60 * 60 * 1000);
            long hour = dayRemainder / (60 * 60 * 1000);
            long hourRemainder = dayRemainder % (60 * 60 * 1000);
            long minute = hourRemainder / (60 * 1000);
            long minuteRemainder = hourRemainder % (60 * 1000);
            long second = minuteRemainder / 1000;

            if(type == 0){
                time = day * 24 + hour;
            }else if(type == 1){
                time = minute;
            }else if(type == 2){
                time = second;
            }else{
                time = hour;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Does nothing for null, a missing path or a plain file. Deletes a directory's files, recurses
     * into its subdirectories, then deletes the directory, since a directory can only be removed
     * once empty. Results of delete are ignored.
     */
    public static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (!f.isDirectory()) {
            return;
        }

        File[] files = f.listFiles();

        if (files != null) {
            for (File child : files) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursive(child);
                }
            }
        }

        f.delete();
    }

    /**
     * Closes the popup only while it is shown, but logs "dismiss" on every call, even when there
     * is no popup.
     */
    public static void dismissPopup(){
        if(popupView != null && popupView.isShow()){
            popupView.smartDismiss();
        }
        AnalyticsTracker.log("dismiss");
    }

    /**
     * Divides by 1024 up to three times with integer division, so values are truncated. 1,048,000
     * bytes gives 1023 KB, shown as "1,023KB", and 5,000,000 bytes gives "4MB". Sizes under 1024
     * get no unit, e.g. "512", and there is no space before the unit.
     */
    public static String formatFileSize(long size) {
        String unit = null;
        if(size >= 1024){
            size = size / 1024;
            unit = "KB";
            if (size >= 1024) {
                size = size / 1024;
                unit = "MB";
                if (size >= 1024) {
                    size = size / 1024;
                    unit = "GB";
                }
            }
        }

        StringBuilder num = new StringBuilder(Long.toString(size));

        // Commas are inserted from the right in steps of three so indices still to be used stay
        // valid, e.g. "1234567" gets commas at 4 then 1, giving "1,234,567".
        for (int j = num.length() - 3; j > 0; j -= 3) {
            num.insert(j, ',');
        }

        if (unit != null) {
            num.append(unit);
        }

        return num.toString();
    }

    /**
     * Encrypts data with Triple DES in CBC mode with PKCS5 padding and returns ByteEncoder's
     * encoding of the cipher bytes, also sending it to AnalyticsTracker. Key and IV come from
     * String.getBytes in the default charset. DESedeKeySpec needs at least 24 key bytes, else it
     * throws InvalidKeyException. The IV must be 8 bytes, else init throws
     * InvalidAlgorithmParameterException.
     */
    public static String encryptDesede(String data, String key, String ivString) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        DESedeKeySpec desEdeKeySpec = new DESedeKeySpec(key.getBytes());

        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey secretKey = secretKeyFactory.generateSecret(desEdeKeySpec);

        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

        byte[] result = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        String hex = ByteEncoder.encode(result);
        AnalyticsTracker.log(hex);

        return hex;
    }

    /**
     * Returns the text of the first item of the primary clip, or "" when there is no clip, no
     * item, or an item without text, such as a URI-only item.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipDataList = clipboardManager.getPrimaryClip();
        if (clipDataList != null) {
            // 从数据集合中获取粘贴数据
            if (clipDataList.getItemCount() > 0) {
                ClipData.Item item = clipDataList.getItemAt(0);

                if (item != null) {
                    if (item.getText() != null) {
                        return item.getText().toString();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Missing keys give the defaults "", 0, 0f and false; a null context or a null storage type
     * gives null. Callers cast the result to match the StorageType they pass.
     */
    public static Object getMmkvValue(Context context, String appName, String key, StorageType storage) {
        if (context == null) {
            return null;
        }

        MMKV kv = MMKV.mmkvWithID(appName, Context.MODE_PRIVATE);

        if (storage == StorageType.String) {
            return kv.getString(key, "");
        } else if (storage == StorageType.Int) {
            return kv.getInt(key, 0);
        } else if (storage == StorageType.Float) {
            return kv.getFloat(key, 0);
        } else if (storage == StorageType.Boolean) {
            return kv.getBoolean(key, false);
        }

        return null;
    }

    /**
     * Formats the current local time in the default time zone with the same pattern
     * getTimeDifference uses for type 2, so its output can be passed back there.
     */
    public static String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis());

        return formatter.format(curDate);
    }

    /**
     * Gathers model, brand, device, OS and SDK versions, kernel version, ANDROID_ID, storage
     * totals, battery level, network type, country and language. Each value is logged through
     * AnalyticsTracker, and all are returned as one JSON string with fixed keys. Storage sizes go
     * through formatFileSize, so they read like "59GB".
     */
    public static String getDeviceInfo(Context context) {
        String total = formatFileSize(Environment.getExternalStorageDirectory().getTotalSpace());
        String free = formatFileSize(Environment.getExternalStorageDirectory().getFreeSpace());
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String version = Build.VERSION.RELEASE;
        int sdk = Build.VERSION.SDK_INT;
        String property = System.getProperty("os.version");
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything, so nothing needs unregistering.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        // Casting the level to float before dividing avoids integer division; level 45 of scale
        // 100 gives 45.0.
        float batteryPct = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100;

        // Yields "Wifi", "Mobile", "WifiMobile" or "".
        String internet = getNetworkType(context);

        String locale = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        AnalyticsTracker.log("型号：" + model);
        AnalyticsTracker.log("品牌：" + brand);
        AnalyticsTracker.log("设备：" + device);
        AnalyticsTracker.log("Android 版本：" + version);
        AnalyticsTracker.log("SDK 版本：" + sdk);
        AnalyticsTracker.log("内核 版本：" + property);
        AnalyticsTracker.log("设备ID：" + deviceId);
        AnalyticsTracker.log( "总存储空间大小：" + total);
        AnalyticsTracker.log( "可用存储空间大小：" + free);
        AnalyticsTracker.log( "电量：" + batteryPct + "%");
        AnalyticsTracker.log( "网络类型：" + internet);
        AnalyticsTracker.log( "国家：" + country);
        AnalyticsTracker.log( "语言：" + locale);

        JSONObject json = new JSONObject();
        try {
            json.put("Model", model);
            json.put("Brand", brand);
            json.put("Device", device);
            json.put("Version", version);
            json.put("SdkVersion", sdk);
            json.put("Property", property);
            json.put("DeviceId", deviceId);
            json.put("TotalSpace", total);
            json.put("FreeSpace", free);
            json.put("BatteryPercentage", batteryPct);
            json.put("Connection", internet);
            json.put("Country", country);
            json.put("Language", locale);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json.toString();
    }

    /**
     * Collects every regular file under directory, at any depth, into one flat JSON array of
     * {Path, Time}. Path has the Web/downloadFiles/ prefix under the external files directory
     * removed, so .../Web/downloadFiles/a/b.pdf becomes "a/b.pdf". A missing path or a
     * non-directory gives "[]", while a directory whose listFiles returns null gives "".
     */
    public static String listFilesJson(Context context, File directory) {
        String data = "";
        JSONArray jsonArray = new JSONArray();

        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        JSONObject object = new JSONObject();
                        try {
                            // lastModified is in milliseconds, so dividing by 1000 gives seconds,
                            // e.g. 5123 ms becomes 5.
                            long timestamp = file.lastModified() / 1000;
                            object.put("Path", file.getPath().replace(context.getExternalFilesDir(null).getPath() + "/Web/downloadFiles/", ""));
                            object.put("Time", timestamp);
                            jsonArray.put(object);
                            // The whole array built so far is logged after each file, so log
                            // output grows with every entry.
                            AnalyticsTracker.logDetail(jsonArray.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (file.isDirectory()) {
                        // Subdirectory results are parsed back and appended one by one, keeping
                        // the output flat; a "" result is skipped.
                        String result = listFilesJson(context, file);
                        if(!"".equals(result)){
                            JSONArray childArray = null;
                            try {
                                childArray = new JSONArray(result);
                                for (int k = 0; k < childArray.length(); k++) {
                                    jsonArray.put(childArray.getJSONObject(k));
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }

                data = jsonArray.toString();
            }
        }else{
            data = "[]";
        }

        return data;
    }

    /**
     * readLine strips line endings and lines are appended without separators, so "a\nb" becomes
     * "ab". Returns null on any error, unlike readFileText, which returns "".
     */
    public static String readAssetText(Context context, String name) {
        try {
            InputStreamReader inputReader = new InputStreamReader( context.getResources().getAssets().open(name));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder Result = new StringBuilder();

            while((line = bufReader.readLine()) != null){
                Result.append(line);
            }
            inputReader.close();
            bufReader.close();

            return Result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the recently used mini apps as a JSON array under key miniUsageRecord in the store
     * named by R.string.mini_app_name. Every entry with the same id gets the new time, name and
     * imagePath; if none matches, a new entry is appended. The list is then sorted newest first,
     * so time must be a numeric string. The list has no size limit.
     */
    public static void saveUsageRecord(Context context, String id, String time, String name, String imagePath) {
        String json = (String) AppUtils.getMmkvValue(context, context.getString(R.string.mini_app_name), "miniUsageRecord", StorageType.String);

        List<JSONObject> usageRecordList = new ArrayList<>();

        if ("".equals(json)){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", id);
                jsonObject.put("time", time);
                jsonObject.put("name", name);
                jsonObject.put("imagePath", imagePath);
                usageRecordList.add(jsonObject);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }else{
            try {
                JSONArray jsonArrays = new JSONArray(json);

                boolean isExisting = false;

                for (int i = 0; i < jsonArrays.length(); i++) {
                    JSONObject jsonObject = jsonArrays.getJSONObject(i);
                    String idValue = jsonObject.getString("id");
                    if (idValue.equals(id)) {
                        //使用过，更新时间
                        jsonObject.put("time", time);
                        jsonObject.put("name", name);
                        jsonObject.put("imagePath", imagePath);
                        isExisting = true;
                    }
                    usageRecordList.add(jsonObject);
                }

                //未使用过，新增记录
                if (!isExisting) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    jsonObject.put("time", time);
                    jsonObject.put("name", name);
                    jsonObject.put("imagePath", imagePath);
                    usageRecordList.add(jsonObject);
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        sortByTime(usageRecordList);

        // List.toString joins the JSONObject texts inside brackets with ", ", which is valid JSON
        // array text, so the next call can parse it with JSONArray.
        AppUtils.putMmkvValue(context, context.getString(R.string.mini_app_name), "miniUsageRecord", usageRecordList.toString());

        AnalyticsTracker.log(usageRecordList.toString());
    }

    /**
     * The two checks are independent, so both connected gives "WifiMobile" and neither gives "".
     */
    public static String getNetworkType(Context context) {
        StringBuilder internetAvailable = new StringBuilder();
        NetworkUtils.checkConnection(context);
        boolean isWifi = NetworkUtils.isWifiConnected(context);
        boolean isMobile = NetworkUtils.isMobileConnected(context);

        if (isWifi) {
            internetAvailable.append("Wifi");
        }
        if (isMobile) {
            internetAvailable.append("Mobile");
        }

        return internetAvailable.toString();
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest integer; 300 px at
     * density 2.75 is 109.09, giving 109.
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * scaledDensity includes the user's font scale; 14 sp at 3.0 gives 42.5, truncated to 42.
     */
    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 16 dp at density 2.75 gives 44 + 0.5, truncated to 44.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** 在页面（pageMap 中 pageUrl + counter 对应的 WebView）里执行 js */
    public static void callJs(String pageUrl, final String js) {
        // The key joins pageUrl with the current counter, so only the WebView registered under
        // that counter is found; no match does nothing. post moves the call to the UI thread, and
        // the null callback discards the script's result.
        final WebView webView = (WebView) MainApplication.AppState.pageMap.get(pageUrl + MainApplication.AppState.counter);
        if (webView != null) {
            webView.post(() -> webView.evaluateJavascript(js, null));
        }
    }

    /** 拍照存到 path，结果以请求码 0 回到当前页面 */
    public static void openCamera(Context context, String path, String authority) {
        // getUriForFile throws IllegalArgumentException unless authority names a declared
        // FileProvider whose paths cover path. The write grant lets the camera app write to it,
        // and context must be an Activity for the cast below.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, authority, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    /** 系统相册选图（AppState.photoCount 张以上为多选），结果以请求码 188 回到当前页面 */
    public static void openGallery(Context context) {
        // The result comes back in onActivityResult of the activity behind context; a photoCount
        // of 1 or less selects a single image.
        PictureSelector.create(context).openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(MainApplication.AppState.photoCount > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResultActivity(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * Selects which typed getter getMmkvValue uses; pass the type that matches the value given to
     * putMmkvValue.
     */
    public enum StorageType {
        String,
        Int,
        Float,
        Boolean;

        /**
         * Builds a new array on each call, listing the same four constants in declaration order,
         * like values().
         */
        public static StorageType[] getAll() {
            return new StorageType[]{String, Int, Float, Boolean};
        }
    }
}
