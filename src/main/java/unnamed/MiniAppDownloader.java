/*
 * Downloads and installs a mini-app package for one appId. checkUpdate starts the chain. It
 * fetches a token if none is stored or the stored one is stale, and fetchVersion then asks the
 * server for the newest version number. If that number is greater than the stored one, download
 * saves the zip under the app's external files MiniApp folder and shows a progress overlay. It
 * then unzips the package, records the version and reports through DownloadCallback. Each network
 * step runs in OkHttp callbacks on background threads, so view changes are posted with
 * runOnUiThread. The token, its timestamp and the versions are kept in key-value storage, with
 * keys built from appId plus a suffix.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.tool.MyCircleProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序下载工具类
 */
public class MiniAppDownloader {

    public Activity activity;
    public ViewGroup container;
    public String appId;
    public RelativeLayout progressLayout;
    public MyCircleProgress progressBar;
    /**
     * The progress overlay. It is null while none is shown, and code on both the network and UI
     * threads sets it back to null.
     */
    public View miniView;
    public DownloadCallback callback;

    public MiniAppDownloader(Activity activity, ViewGroup container, String appId, DownloadCallback callback) {
        this.activity = activity;
        this.container = container;
        this.appId = appId;
        this.callback = callback;
    }


    /**
     * filePath is the package URL; ver and versionNum are stored only after the zip has been
     * extracted successfully.
     */
    public void download(String filePath, String ver, int versionNum) {
        //获取网络文件的输入流
        Request request = new Request.Builder().url(filePath).build();
        //发出请求返回数据
        OkHttpClient client = new OkHttpClient();
        // A new client per call. Both callbacks run on an OkHttp worker thread, not the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AnalyticsTracker.log("加载失败");
                if(null != miniView) {
                    activity.runOnUiThread(() -> {
                        container.removeView(miniView);
                        miniView = null;
                    });
                }
                // Runs on the worker thread, so the callback must post its own UI work.
                callback.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The overlay is inflated only once. It is 100dp square and pinned to all four
                    // parent edges, which centres it in a ConstraintLayout container.
                    if (null == miniView) {
                        miniView = LayoutInflater.from(activity).inflate(R.layout.mini_progress_layout, container, false);
                        final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(AppUtils.dpToPx(activity, 100.0F), AppUtils.dpToPx(activity, 100.0F));
                        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                container.addView(miniView, params);
                            }
                        });
                        // These lookups work on the inflated view before the posted addView runs,
                        // because attaching it is not needed.
                        progressLayout = miniView.findViewById(R.id.rl_miniapp_progress);
                        progressBar = miniView.findViewById(R.id.miniapp_progress);
                    }
                    InputStream is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length. The percent check below
                    // then gives 0 for every chunk.
                    long total = response.body().contentLength();
                    //创建存放文件的文件夹
                    String folderName = activity.getExternalFilesDir(null).getPath() + "/MiniApp/";
                    File folder = new File(folderName);
                    if (!folder.exists()) folder.mkdirs();
                    int len;
                    // The archive is named after appId, so a new download overwrites the one from
                    // an earlier run.
                    File file = new File(folderName, appId + ".zip");
                    // This form closes the response, and with it the input stream, as well as the
                    // file stream on any exit.
                    try (response; FileOutputStream fos = new FileOutputStream(file)) {
                        long sum = 0L;
                        byte[] buf = new byte[2048];
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Example: 1024 of 4096 bytes gives 0.25 * 100 = 25. Each 2048-byte
                            // chunk posts one UI update.
                            final int percent = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(percent);
                                    // Reaching 100 removes the overlay and clears miniView, which
                                    // lets a later download inflate a fresh one.
                                    if (100 == percent) {
                                        if (null != miniView) {
                                            container.removeView(miniView);
                                            miniView = null;
                                        }
                                    }
                                }
                            });

                        }
                        fos.flush();
                        // Posts removal of the overlay once the stream is fully written, whatever
                        // percent was last reported.
                        activity.runOnUiThread(() -> container.removeView(miniView));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A write or read failure removes the overlay, reports onFail and skips
                        // the unzip.
                        activity.runOnUiThread(() -> container.removeView(miniView));
                        callback.onFail();
                        return;
                    }
                    AnalyticsTracker.log("文件下载成功");
                    boolean unzipped = false;
                    String zipFile = activity.getExternalFilesDir(null).getPath() + "/MiniApp/" + appId + ".zip";
                    try {
                        // A ZipException leaves unzipped false, so it ends up as onFail.
                        unzipped = unzip(zipFile);
                    } catch (ZipException e) {
                        e.printStackTrace();
                    }
                    if (unzipped) {
                        // The string ver goes under the VerNum key and the int versionNum under
                        // VerNo. fetchVersion compares the next server version against VerNo.
                        AppUtils.putMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "VerNum", ver);
                        AppUtils.putMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "VerNo", versionNum);
                        File delFile = new File(zipFile);
                        // The zip is deleted only after a successful extraction. When unzip fails,
                        // the file stays on disk.
                        delFile.delete();
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                } else {
                    // A non-2xx status closes the response here, because the try-with-resources
                    // above is not reached.
                    response.close();
                    callback.onFail();
                }
            }
        });
    }

    /**
     * 下载前的 检查更新检测
     */
    public void checkUpdate() {
        // tokenTime is the "yyyy-MM-dd HH:mm" text that fetchToken writes.
        String tokenTime = (String) AppUtils.getMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "tokenTime", AppUtils.StorageType.String);
        String token = (String) AppUtils.getMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "Token", AppUtils.StorageType.String);
        // No stored token means a fresh token must be fetched before the version check.
        if ("".equals(token)) {
            fetchToken();
        } else {
            long time = AppUtils.getTimeDifference(tokenTime, 0);
            // A difference of 2 or more, as AppUtils.getTimeDifference counts it, counts as stale
            // and triggers a refresh. Smaller values reuse the stored token.
            if (2L <= time) {
                fetchToken();
            } else {
                fetchVersion();
            }
        }
    }

    /**
     * 获取TOKEN
     */
    public void fetchToken() {
        String path = "";
        JSONObject params = new JSONObject();
        try {
            params.put("AppId", "YOUR_APP_ID");
            params.put("AppSecret", "YOUR_APP_SECRET");
            // The params are signed through Function.buildSignedParamsWithKey with the named
            // fields. The result goes URL-encoded into the single value query parameter.
            String value = Function.buildSignedParamsWithKey(params.toString(), "AppId,AppSecret", activity);
            path = activity.getString(R.string.mini_token_url) + "?value=" + URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //发送网络请求
        Request request = new Request.Builder().url(path).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.show("请求错误");
                callback.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject result = null;
                    try {
                        result = new JSONObject(response.body().string());
                        // The server nests the payload as a JSON string under data, so it is
                        // parsed a second time.
                        String data = Function.getJsonString(result, "data");
                        JSONObject jsonData = new JSONObject(data);
                        // The timestamp has minute precision; checkUpdate reads it back to measure
                        // the token's age.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        String time = sdf.format(new Date(System.currentTimeMillis()));
                        String token = jsonData.getString("Token");
                        AppUtils.putMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "tokenTime", time);
                        AppUtils.putMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "Token", token);
                        // Chains straight into the version check once the token is stored.
                        fetchVersion();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail();
                    }
                } else {
                    ToastUtil.show("请求错误");
                    callback.onFail();
                }
            }
        });
    }

    /**
     * 获取最新小程序包下载地址
     */
    public void fetchVersion() {
        String path = "";
        JSONObject params = new JSONObject();
        try {
            params.put("ProjectId", appId);
            params.put("AppId", "YOUR_APP_ID");
            // Reads the token that fetchToken stored for this appId.
            Object token = AppUtils.getMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "Token", AppUtils.StorageType.String);
            params.put("Token", token);
            String value = Function.buildSignedParamsWithKey(params.toString(), "ProjectId,AppId,AppSecret", activity);
            path = activity.getString(R.string.mini_version_url) + "?value=" + URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //发送网络请求
        Request request = new Request.Builder().url(path).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                ToastUtil.show("请求错误");
                callback.onFail();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject result = null;
                    try {
                        result = new JSONObject(response.body().string());
                        String data = Function.getJsonString(result, "data");
                        JSONObject jsonData = new JSONObject(data);
                        String packageURL = jsonData.getString("FilePath");
                        String ver = jsonData.getString("VerNum");
                        int versionNum = jsonData.getInt("VerNo");
                        // Example: server VerNo 3 against stored 2 starts a download, while 2
                        // against 2 reports up to date.
                        int curVersionNum = (int)AppUtils.getMmkvValue(activity, activity.getString(R.string.mini_app_name), appId + "VerNo", AppUtils.StorageType.Int);
                        if(versionNum > curVersionNum) {
                            // download only enqueues its request, so the bundled MiniApp assets
                            // are copied into the same folder before the package arrives.
                            download(packageURL, ver, versionNum);
                            String folderName = activity.getExternalFilesDir(null).getPath() + "/MiniApp/";
                            AppUtils.copyAssets(activity, "MiniApp", folderName);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike onFail and onSuccess, this callback is delivered on
                                    // the UI thread.
                                    callback.onUpToDate();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail();
                    }
                } else {
                    ToastUtil.show("请求错误");
                    callback.onFail();
                }
            }
        });
    }

    // 解压
    public final boolean unzip(String fileName) throws ZipException {
        // Extraction goes into the same MiniApp folder that holds the downloaded zip.
        File destDir = new File(activity.getExternalFilesDir(null).getPath(), "MiniApp/");
        if (destDir.isDirectory() && !destDir.exists()) {
            destDir.mkdirs();//新建目录
        }
        ZipFile zip = new ZipFile(fileName);
        // A file that zip4j does not see as a valid archive returns false without extracting
        // anything.
        if (!zip.isValidZipFile()) {
            return false;
        }
        zip.extractAll(activity.getExternalFilesDir(null).getPath() + "/MiniApp/");
        return true;
    }
}
