/*
 * Collects the device actions that a page bridge calls: picture caching, cache size and clearing,
 * closing pages, dialing, opening other apps, WeChat and URLs, photo viewing, status bar,
 * brightness and volume. Methods that need an activity cast the context to Activity. WeChat
 * requests all go through sendToWechat, and the callers fall back to a toast or a browser URL when
 * it returns false.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.WindowManager;

import com.gyf.immersionbar.ImmersionBar;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 页面桥接用到的系统功能：图片缓存、页面返回、拨号、打开其他应用与微信、状态栏、亮度与音量
 */
public abstract class SystemUtils {

    /** 图片已缓存时返回本地路径，否则后台下载并先返回原地址 */
    public static String cachePicture(Context context, final String url) {
        File folder = cacheFolder(context);
        // Named after the URL's last path segment, so a URL ending in /a/b.png is cached as b.png;
        // a null segment becomes the name null.
        final File file = new File(folder, Uri.parse(url).getLastPathSegment() + "");
        if (file.exists()) {
            // The timestamp query makes the returned string differ on every call.
            return file.getAbsolutePath() + "?r=" + System.currentTimeMillis();
        }
        if (Function.isNetworkAvailable(context)) {
            folder.mkdirs();
            // Runs in the background: this call returns the original URL without waiting, and the
            // cached path is only returned by a later call.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                // Network failures are ignored, and the picture simply stays uncached.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } catch (IOException e) {
                        // Deletes the partial file so a later call does not treat a truncated
                        // download as cached.
                        file.delete();
                        throw e;
                    }
                }
            });
        }
        // Also returned when there is no network, in which case nothing is downloaded.
        return url;
    }

    public static String getCacheSize(Context context) {
        // Adds the external cache folder and the app's internal cache directory before formatting.
        return AppUtils.formatFileSize(sizeOf(cacheFolder(context)) + sizeOf(context.getCacheDir()));
    }

    public static void clearAppCache(Context context) {
        AppUtils.deleteRecursive(cacheFolder(context));
        AppUtils.deleteRecursive(context.getCacheDir());
    }

    private static File cacheFolder(Context context) {
        return new File(context.getExternalFilesDir(null), "ckb/Cache");
    }

    private static long sizeOf(File file) {
        // For a directory, length() is not the size of its contents, so its own length is
        // subtracted at the end; a folder holding files of 100 and 200 bytes totals 300.
        long size = file.length();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return file.isDirectory() ? size - file.length() : size;
    }

    /** 关闭最上面的 n 个页面 */
    public static void goBack(Activity activity, String count) {
        // count is trimmed and parsed, so " 2 " closes two pages, and a value that is not a number
        // throws NumberFormatException.
        FallbackHandler.finishTop(Integer.parseInt(count.trim()));
    }

    /** 删除本机的小程序文件与其版本、授权记录 */
    public static void deleteMiniApp(Context context) {
        AppUtils.deleteRecursive(new File(context.getExternalFilesDir(null), "MiniApp"));
        AppUtils.clearMmkv(context, context.getString(R.string.mini_app_name));
        // Also clears the session history held in memory.
        MainApplication.SessionState.sessionHistory.clear();
    }

    public static void callPhone(Context context, String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // NEW_TASK lets a context that is not an activity start the dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 打开已安装的应用；未安装时打开 fallbackUrl */
    public static void openOtherApp(Context context, String packageName, String fallbackUrl) {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openUrl(context, fallbackUrl);
        } else {
            context.startActivity(intent);
        }
    }

    public static void openWechatMiniProgram(Context context, String userName, String path, String fallbackUrl) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Always opens the released version of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        if (!sendToWechat(context, req)) {
            openUrl(context, fallbackUrl);
        }
    }

    public static void openCustomerService(Context context) {
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = context.getString(R.string.wx_corp_id);
        req.url = context.getString(R.string.wx_service_url);
        if (!sendToWechat(context, req)) {
            ToastUtil.show("请先安装微信");
        }
    }

    static boolean sendToWechat(Context context, BaseReq req) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, context.getString(R.string.wx_app_id), false);
        // Because of the &&, sendReq runs only when WeChat is installed, and false from either
        // step triggers the caller's fallback.
        return api.isWXAppInstalled() && api.sendReq(req);
    }

    private static void openUrl(Context context, String url) {
        // Covers http and https; anything else, including null, only shows a toast.
        if (url == null || !url.startsWith("http")) {
            ToastUtil.show("未安装该应用");
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 用系统图片查看器打开图片列表（JSON 数组）中的第 index 张 */
    public static void browsePhotos(Context context, String images, String index) {
        try {
            JSONArray list = new JSONArray(images);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Example: images ["u1","u2"] with index "1" opens u2; an index out of range throws
            // JSONException and shows the toast.
            intent.setDataAndType(Uri.parse(list.getString(Integer.parseInt(index))), "image/*");
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (JSONException | NumberFormatException e) {
            ToastUtil.show("图片地址有误");
        }
    }

    public static void setStatusBarColor(Context context, String color) {
        // Strips and then adds #, so ff0000 and #ff0000 both become #ff0000.
        ImmersionBar.with((Activity) context).statusBarColor("#" + color.replace("#", "")).init();
    }

    /** "lightContent" 为浅色文字，其他为深色文字 */
    public static void setStatusBarStyle(Context context, String style) {
        // The 0.2 alpha is applied to the status bar on devices where dark text is not supported.
        ImmersionBar.with((Activity) context).statusBarDarkFont(!"lightContent".equals(style), 0.2f).init();
    }

    /** 亮度 0~1，只作用于当前窗口 */
    public static void setBrightness(final Activity activity, final float brightness) {
        // Window attributes must be changed on the UI thread, so the update is posted there.
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // A negative value such as -1 hands the window back to the system brightness.
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
        });
    }

    /** 媒体音量 0~1 */
    public static void setVolume(Activity activity, float volume) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: 0.5 with a maximum of 15 gives round(7.5) = 8; flags of 0 show no volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max), 0);
    }
}
