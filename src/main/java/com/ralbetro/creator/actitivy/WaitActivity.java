/*
 * Runs the app's start screen. onCreate wipes the application store when the channel has changed,
 * sets up views and a scheduler, and refreshes the extracted Web directory. It then applies the
 * system config, which fills MainApplication.AppState, moves page SDK files, shows the start ad
 * and seeds stored resource versions. checkProtocol either shows the protocol page in a WebView or
 * starts the SDKs and the first-run check. The accept handlers and first-run check lead to
 * startCountdown, which opens the guide or login, or runs a three-second countdown through
 * Countdown and CountdownTick before jumpToLogin.
 */
package com.ralbetro.creator.actitivy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.amap.api.maps.MapsInitializer;
import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.main.Start;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.web.PublicWeb;
import com.ralbetro.creator.web.WebActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import com.gyf.immersionbar.BarHide;
import com.tencent.bugly.crashreport.CrashReport;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import unnamed.JsInterface;
import unnamed.ModuleUpdateChecker;
import unnamed.PageStatsReporter;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import unnamed.ToastUtil;

/**
 * 启动页面
 */
public class WaitActivity extends ParentActivity {
    /**
     * Read by checkFirstRun from the user-data store; 0 means the notice dialog is shown, and only
     * its confirm button stores 1.
     */
    public int isFirst = 0;
    /**
     * Assigned and configured only in showPopWeb; loadTemplate, onPrivacyAgree and
     * onProtocolAccepted use it as set there.
     */
    public WebView popWebView;
    public TextView waitText;
    public TextView skipText;
    public View waitView;
    public ImageView waitImg;
    /**
     * Both arrays are filled by applyStartConfig before it calls showStartAd, whose
     * syncResourceVersions step reads them.
     */
    public JSONArray pageSdkArray;
    public JSONArray htmlVersionArray;
    /**
     * Created in initViews; runs countdownRunnable once a second and is shut down by the last tick
     * or by either tap handler.
     */
    public ScheduledExecutorService scheduler;

    /**
     * Returns the trimmed first line of /proc/<pid>/cmdline, or null if the file can't be opened
     * or read; any error is printed rather than thrown.
     */
    public static String readProcessName(int pid) {
        BufferedReader bufferedReader = null;
        String res = null;

        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/" + "cmdline"));
            String line = bufferedReader.readLine();
            if (!TextUtils.isEmpty(line)) {
                // String.trim drops every character at or below U+0020, so the NUL bytes that end
                // cmdline go too and the name can equal the package name in initBugly.
                line = line.trim();
            }
            res = line;

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Closing in finally releases the reader whether readLine succeeded or threw.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * 获取当前APP版本名
     *
     * @param context 上下文
     * @return versionName
     */
    public static String getVersionName(Context context) {
        // clearCacheIfVersionChanged uses this; the result is null when the package lookup fails.
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = null;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 清除缓存文件
     *
     * @param path 文件路径
     */
    public void deleteRecursively(File path) {
        // Null or missing paths return at once, and a plain file passed in is not deleted: only
        // directories are handled.
        if (path == null || !path.exists()) {
            return;
        }

        if (path.isDirectory()) {
            File[] files = path.listFiles();
            // Files are removed and subdirectories recursed into first, because File.delete fails
            // on a directory that still has entries.
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteRecursively(file);
                }
            }
            path.delete();
        }
    }

    /**
     * 检查用户是否第一次使用-弹出隐私
     */
    public final void checkFirstRun() {
        // Every branch ends in startCountdown, after either dialog button or directly once the
        // notice was confirmed on an earlier launch.
        isFirst = (int) AppUtils.getMmkvValue(this, getString(R.string.userdata), "isFirst", AppUtils.StorageType.Int);
        if (isFirst == 0) {
            /*弹出隐私*/
            XPopup.Builder builder = new XPopup.Builder(this);
            // Touching outside can't dismiss the dialog, so one button must be pressed. The cancel
            // button shows a toast and stores nothing, leaving isFirst unchanged; confirm stores
            // isFirst and the version.
            builder.dismissOnTouchOutside(false).asConfirm("用户须知", getString(R.string.Permissions), "拒绝", "确认", new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.userdata), "isFirst", 1);
                    // Saving the installed version here lets the next launch, which takes the else
                    // branch, find no mismatch and skip re-copying the assets.
                    String versionName = AppUtils.getVersionName(WaitActivity.this);
                    AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.userdata), "versionName", versionName);
                    startCountdown();
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel() {
                    ToastUtil.show(getResources().getString(R.string.permissions_agree));
                    startCountdown();
                }
            }, false).show();
        } else {
            // A stored version that differs from the installed one causes the Web directory under
            // external files to be deleted and refilled from the sources assets.
            String versionName = (String) AppUtils.getMmkvValue(this, getString(R.string.userdata), "versionName", AppUtils.StorageType.String);
            //如果版本号不等于-复制assets/sources到私有目录
            if (!versionName.equals(AppUtils.getVersionName(this))) {
                File file = new File(getExternalFilesDir(null).getPath(), "Web/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String SDPath = getExternalFilesDir(null).getPath() + "/Web/";
                deleteRecursively(new File(SDPath));
                AppUtils.copyAssets(this, "sources", SDPath);
                // Storing the installed version afterwards ends the mismatch, so the copy happens
                // once per version change.
                versionName = AppUtils.getVersionName(this);
                AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.userdata), "versionName", versionName);
            }
            startCountdown();
        }
    }

    /**
     * 加载系统配置
     */
    public final void applyStartConfig(JSONObject jo) {

        try {
            // Each getter throws JSONException on a missing key, which jumps to the catch and
            // skips the remaining fields, the file moves and showStartAd, so neither the ad nor
            // the version sync runs.
            MainApplication.AppState.isLeftSide = jo.getInt("IsLeftSide");
            MainApplication.AppState.leftSideUrl = jo.getString("LeftSideUrl");
            MainApplication.AppState.startAdPhoto = jo.getString("StartAdPhoto");
            MainApplication.AppState.startAdUrl = jo.getString("StartAdUrl");
            MainApplication.AppState.afterStartPhotos = jo.getJSONArray("AfterStartPhotos");
            MainApplication.AppState.connectErrUrl = jo.getString("ConnectErrUrl");
            MainApplication.AppState.pageSdkZip = jo.getString("PageSDKZip");
            pageSdkArray = jo.getJSONArray("PageSDK");
            // Page SDK files are moved only when the stored copied-channel value equals the
            // current channel id, which startCountdown writes; after a channel change onCreate has
            // already wiped the store.
            String isCopyChannel = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.isCopyKey, AppUtils.StorageType.String);
            if (isCopyChannel.equals(MainApplication.AppState.channelId)) {
                //遍历pagesdk 复制pagefile文件
                for (int i = 0; i < pageSdkArray.length(); i++) {
                    JSONObject jItem = pageSdkArray.getJSONObject(i);
                    String url = jItem.getString("Url");
                    String fileName = jItem.getString("FileName");
                    // Example: Url "static/sdk/" gives the source directory <external
                    // files>/Web/staticDownload/sdk/; the target is <external files>/Web/ plus Url
                    // with the app_skin_path string removed.
                    String oldPath = getExternalFilesDir(null).getPath() + "/Web/" + "staticDownload/" + url.replace("static/", "");
                    String newPath = (getExternalFilesDir(null).getPath() + "/Web/" + url.replace(getString(R.string.app_skin_path), ""));
                    File targetDir = new File(newPath, "");
                    File sourceFile = new File(oldPath, fileName);
                    File newFile = new File(newPath, fileName);
                    // Entries whose download is missing are skipped. An existing target file is
                    // deleted and recreated, then filled through a 1 KB buffer.
                    if (sourceFile.exists()) {
                        if (!targetDir.exists()) {
                            targetDir.mkdirs();
                        }
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        try {
                            newFile.createNewFile();
                            // try-with-resources closes both streams, even when a read or write
                            // throws.
                            try (InputStream is = new FileInputStream(sourceFile);
                                 FileOutputStream fos = new FileOutputStream(newFile)) {
                                byte[] buffer = new byte[1024];
                                int byteCount;
                                while ((byteCount = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, byteCount);
                                }
                                fos.flush();
                            }
                            // The source is deleted only once the copy has succeeded.
                            sourceFile.delete();
                        } catch (IOException e) {
                            // A failed copy is printed and the loop moves on to the next entry.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Set before showStartAd because its sync step reads this array along with
            // pageSdkArray.
            htmlVersionArray = jo.getJSONArray("HtmlVersion");
            showStartAd();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The info list comes from the application store; if it is empty, the bundled asset of the
     * same name is parsed and its "data" string is cached back for later launches.
     */
    public final void jumpToLogin() {
        String infoList = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), getString(R.string.request_infolist), AppUtils.StorageType.String);
        if ("".equals(infoList)) {
            String local_infoList = Function.readAssetText(this, getString(R.string.request_infolist));
            try {
                JSONObject jo = new JSONObject(local_infoList);
                infoList = jo.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If the asset failed to parse, infoList is still empty and that empty value is
            // stored; new JSONArray then throws and appInfoList keeps its earlier value.
            AppUtils.putMmkvValue(this, getString(R.string.application_name), getString(R.string.request_infolist), infoList);
        }
        try {
            MainApplication.AppState.appInfoList = new JSONArray(infoList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Opens PublicWeb on "user-login" with Jump=1 and increments the shared AppState counter;
        // finish removes this screen from the back stack, so Back can't return to it.
        Intent publicWeb = new Intent();
        publicWeb.setClass(WaitActivity.this, PublicWeb.class);
        publicWeb.putExtra("Jump", 1);
        MainApplication.AppState.counter += 1;
        publicWeb.putExtra("Url", "user-login");
        startActivity(publicWeb);
        finish();
    }

    /**
     * 初始化云推送通道
     *
     * @param applicationContext 上下文
     */
    public final void initPush(final Context applicationContext) {
        /**
         * 初始化推送通道
         * Android 8.0通知适配需要初始化推送通道
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 (O). Channel "1" is created with high
            // importance, a red light and vibration before the push service is set up.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("1", "notification channel",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("notification description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // In milliseconds: the first value is the delay before vibrating, then on and off
            // durations alternate.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(notificationChannel);

        }
        // The push config targets the application with the channel process and its heartbeat
        // disabled; init runs before the cloud push service is asked to register.
        PushInitConfig.Builder pushConfigBuilder = new PushInitConfig.Builder();
        pushConfigBuilder.application(getApplication());
        pushConfigBuilder.disableChannelProcess(true);
        pushConfigBuilder.disableChannelProcessheartbeat(true);
        PushServiceFactory.init(pushConfigBuilder.build());

        // The outcome comes back through the callback. On success the device id is saved under
        // ApnsDeviceId in the user-data store and in AppState.pushDeviceId; a failure is only
        // logged.
        PushServiceFactory.getCloudPushService().register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                AnalyticsTracker.log("init cloudchannel success");
                String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
                AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.userdata), "ApnsDeviceId", deviceId);
                MainApplication.AppState.pushDeviceId = deviceId;
                AnalyticsTracker.log(deviceId);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                AnalyticsTracker.log("init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });

    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super makes Back do nothing while this screen is showing.
        return;
    }

    /**
     * 加载资源
     */
    public void initViews() {
        // Must run before the countdown, ad and tap code, which all use these views and the
        // scheduler.
        waitView = findViewById(R.id.wait);
        waitImg = findViewById(R.id.waitImg);
        waitText = findViewById(R.id.wait_text);
        skipText=findViewById(R.id.wait_text2);
        // The scheduler has to exist before startCountdown schedules on it and before a tap or the
        // last tick shuts it down.
        scheduler = Executors.newScheduledThreadPool(5);//创建线程池
        waitImg.setImageResource(R.drawable.img);//大图
    }

    public final void loadTemplate(String moduleData, String idName) {
        try {
            JSONObject jo = new JSONObject(moduleData);
            // This only checks that moduleData parses and has ModuleFileName; the result is
            // discarded.
            jo.getString("ModuleFileName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored HTML is looked up under "html" plus idName with each '-' replaced by '1', e.g.
        // "pop" gives "htmlpop" and "a-b" gives "htmla1b"; an empty result falls back to the asset
        // named idName.
        String oHtml = (String) AppUtils.getMmkvValue(this, getString(R.string.app_template), "html" + idName.replace("-", "1"), AppUtils.StorageType.String);
        if ("".equals(oHtml)) {
            oHtml = Function.readAssetText(this, idName);
        }
        String SDPath = getExternalFilesDir(null).getPath() + "/Web/";
        // Using the extracted Web directory as the base URL makes relative links in the HTML
        // resolve to files copied there from the assets.
        popWebView.loadDataWithBaseURL("file://" + SDPath, oHtml, "text/html", "UTF-8", "");
    }

    /**
     * Records the current channel as copied. On the first install it marks installed and opens
     * the guide pages, or login when there are none; otherwise it starts the 3-second countdown
     * with a skip option.
     */
    public final void startCountdown() {
        // Later launches compare this value with the current channel in onCreate,
        // applyStartConfig, prepareWebDirectory and syncResourceVersions.
        AppUtils.putMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.isCopyKey, MainApplication.AppState.channelId);
        Boolean isInStalled = (Boolean) AppUtils.getMmkvValue(this, getString(R.string.application_name), "isInStalled", AppUtils.StorageType.Boolean);
        if (isInStalled) {
            // The label, tap handlers and schedule are set up on the UI thread; the first tick
            // fires one second later and each following one a second apart.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    skipText.setText("跳过");
                    // 设置点击事件监听器
                    setClickListeners();
                    // 启动倒计时
                    scheduler.scheduleAtFixedRate(countdownRunnable, 1, 1, TimeUnit.SECONDS);
                }
            });
        } else {
            // The flag is stored before leaving, so the next launch takes the countdown branch.
            // afterStartPhotos comes from the applied system config.
            AppUtils.putMmkvValue(this, getString(R.string.application_name), "isInStalled", true);
            // 第一次加载: 有引导图时先打开引导页
            if (MainApplication.AppState.afterStartPhotos.length() > 0) {
                startActivity(new Intent(WaitActivity.this, Start.class));
                finish();
            } else {
                jumpToLogin();
            }
        }
    }

    /**
     * 更新地图隐私设置
     */
    public final void updateMapPrivacy() {
        // 更新隐私合规状态为true
        MapsInitializer.updatePrivacyShow(this, true, true);
        // 更新隐私同意状态为true
        MapsInitializer.updatePrivacyAgree(this, true);
    }

    public final void checkProtocol() {
        // An empty stored IsLookProtocal value shows the protocol page and stops here; otherwise
        // the SDKs start before checkFirstRun, so they are running before any countdown.
        String lookedProtocol = (String) AppUtils.getMmkvValue(this, getString(R.string.userdata), "IsLookProtocal", AppUtils.StorageType.String);
        if ("".equals(lookedProtocol)) {
            // 显示隐私协议
            showPopWeb();
        } else {
            initSdks();
            //初始化完成后，启动倒计时
            checkFirstRun();
        }
    }

    /**
     * 隐藏隐私协议页面并启动倒计时
     */
    public void onPrivacyAgree() {
        // Unlike onProtocolAccepted, this neither starts the SDKs nor runs checkFirstRun; it goes
        // straight to startCountdown.
        popWebView.setVisibility(View.GONE);
        ToastUtil.show(getResources().getString(R.string.permissions_privacy_agree));
        startCountdown();
    }
    // 设置点击事件监听器的方法
    public void setClickListeners() {
        // The scheduler is shut down before jumping, so no further ticks are scheduled once login
        // opens.
        waitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduler.shutdownNow();
                jumpToLogin();
            }
        });

        waitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the ad acts only when an ad URL is configured. It opens the login page
                // and finishes this activity, as jumpToLogin does.
                if (!TextUtils.isEmpty(MainApplication.AppState.startAdUrl)) {
                    scheduler.shutdownNow();
                    Intent publicWeb = new Intent();
                    publicWeb.setClass(WaitActivity.this, PublicWeb.class);
                    publicWeb.putExtra("Jump", 1);
                    MainApplication.AppState.counter += 1;
                    publicWeb.putExtra("Url", "user-login");
                    startActivity(publicWeb);
                    finish();
                }
            }
        });
    }

    public final void initSystemSet() {
        loadSystemSet();
    }

    public final void loadSystemSet() {
        /*系统配置数据*/
        String SystemSetString = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), "SystemSet", AppUtils.StorageType.String);
        // Stored config wins; otherwise the bundled SystemSet asset's "data" string is parsed out
        // and cached, the same fallback jumpToLogin uses for the info list.
        if ("".equals(SystemSetString)) {
            String localSystemSetString = Function.readAssetText(this, "SystemSet");
            try {
                JSONObject jo = new JSONObject(localSystemSetString);
                SystemSetString = jo.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppUtils.putMmkvValue(this, getString(R.string.application_name), "SystemSet", SystemSetString);
        }
        // If this string fails to parse, applyStartConfig never runs, so AppState, the page arrays
        // and the start ad are not updated in this launch.
        try {
            JSONObject jo = new JSONObject(SystemSetString);
            applyStartConfig(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*加载页面算法*/
    public final void loadPage(String idName) {
        // Page data is looked up under "page" plus idName with '-' replaced by '1' ("pop" gives
        // "pagepop"): first in the store, then under that key in the bundled local page-info
        // asset, and last on the server.
        String pageData = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), "page" + idName.replace("-", "1"), AppUtils.StorageType.String);
        if ("".equals(pageData)) {
            String LocalPageContent = Function.readAssetText(this, getResources().getString(R.string.local_page_info));
            try {
                JSONObject LPjo = new JSONObject(LocalPageContent);
                pageData = LPjo.getJSONObject("page" + idName.replace("-", "1")).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Whatever the asset gave is cached, even an empty string after a parse failure; the
            // empty case then falls through to the server check below.
            AppUtils.putMmkvValue(this, getString(R.string.application_name), "page" + idName.replace("-", "1"), pageData);
        }
        if ("".equals(pageData)) {
            ModuleUpdateChecker updateChecker = new ModuleUpdateChecker(this, getResources().getString(R.string.server_url), getString(R.string.app_kind));
            updateChecker.idName = idName;
            updateChecker.check(new ModuleUpdateChecker.ModuleUpdateListener() {
                @Override
                public void onResult(String code, String msg, String moduleData) {
                    // Only code "1" is handled. The module's version is stored as an int under
                    // "ModuleVersion" plus DataId and its HTML under the template key, so the
                    // loadTemplate call that follows finds stored HTML instead of reading the
                    // asset.
                    if ("1".equals(code)) {
                        AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.application_name), "page" + idName.replace("-", "1"), moduleData);
                        try {
                            JSONObject jo = new JSONObject(moduleData);
                            String ModuleVersion = jo.getString("ModuleVersion");
                            String DataId = jo.getString("DataId");
                            String newHtml = jo.getString("ModuleContent");

                            /*保存模块版本号*/
                            AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.application_name), "ModuleVersion" + DataId, Integer.parseInt(ModuleVersion));
                            AppUtils.putMmkvValue(WaitActivity.this, getString(R.string.app_template), "html" + idName.replace("-", "1"), newHtml);
                            loadTemplate(moduleData, idName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Cached or bundled data means no server call; loadTemplate takes the HTML from the
            // template store or the asset.
            loadTemplate(pageData, idName);
        }
    }

    public final void initSdks() {

        // Starts crash reporting, map privacy and push together; in this activity it is called
        // from checkProtocol when the protocol was already seen, and from onProtocolAccepted.
        initBugly();
        /*AMap地图隐私服务*/
        updateMapPrivacy();
        /*注册云推送角标服务*/
        initPush(getApplication());
    }

    public final void showStartAd() {
        // Glide.with rejects a destroyed activity, so nothing is loaded then, and the version sync
        // is skipped too.
        if (!isDestroyed()) {
            Boolean isInStalled = (Boolean) AppUtils.getMmkvValue(this, getString(R.string.application_name), "isInStalled", AppUtils.StorageType.Boolean);
            // The ad image is loaded only when a photo path is configured and the install flag is
            // set. In both branches syncResourceVersions then runs: from the Glide callback after
            // the load succeeds or fails, or directly.
            if (!MainApplication.AppState.startAdPhoto.isEmpty() && isInStalled) {
                Glide.with(this).load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + MainApplication.AppState.startAdPhoto + "?t=1").listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        syncResourceVersions();
                        // Returning false lets Glide continue its normal handling of the result in
                        // the target view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        syncResourceVersions();
                        return false;
                    }
                }).into(waitImg);
            } else {
                syncResourceVersions();
            }
        }
    }

    public final void initBugly() {
        // 获取Context
        Context applicationContext = getApplicationContext();
        // 获取当前包名
        String packageName = applicationContext.getPackageName();
        // 获取当前进程名
        String processName = readProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(applicationContext);
        // Crash data is uploaded only from the process whose name equals the package name, or when
        // the name couldn't be read.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(applicationContext, getResources().getString(R.string.bugly), false, strategy);
    }

    /**
     * 隐藏隐私协议页面，初始化SDK后检查是否首次使用
     */
    public void onProtocolAccepted() {
        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise, while checkFirstRun is called directly on the current thread either way.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popWebView.setVisibility(View.GONE);
                initSdks();
            }
        });
        checkFirstRun();
    }

    public final void showPopWeb() {
        // Created here so onPageFinished can report stats for the pop page each time a page
        // finishes loading.
        PageStatsReporter pageStatsReporter = new PageStatsReporter(this, getResources().getString(R.string.server_url), getString(R.string.application_name), getString(R.string.app_template));
        popWebView = findViewById(R.id.popWebView);
        // The transparent background lets the views behind the WebView show through.
        popWebView.setBackgroundColor(Color.TRANSPARENT);
        popWebView.getBackground().setAlpha(0);
        popWebView.setVerticalScrollBarEnabled(false);
        popWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        popWebView.getSettings().setDefaultTextEncodingName("UTF-8"); //设置默认为utf-8
        popWebView.setWebChromeClient(new WebChromeClient());
        popWebView.getSettings().setJavaScriptEnabled(true);
        popWebView.getSettings().setGeolocationEnabled(true);
        popWebView.getSettings().setDomStorageEnabled(true);//开启本地dom缓存
        popWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);//开启音频画面自动触发
        // File URLs may be loaded, but scripts in them are blocked from reading other file URLs or
        // other origins.
        popWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        popWebView.getSettings().setAllowFileAccess(true);
        popWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        // Page scripts reach JsInterface as the global object Func.
        popWebView.addJavascriptInterface(new JsInterface(this), "Func");
        popWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView mWeb, String url) {
                super.onPageFinished(mWeb, url);
                // After a page finishes, the cache is preferred; shouldOverrideUrlLoading restores
                // the default mode when a link is followed.
                mWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                try {
                    pageStatsReporter.loadInto(popWebView, "pop", "ModuleVersion", getString(R.string.app_kind), "0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                // Links starting with "http", which covers https, open in WebActivity instead of
                // here; other schemes, such as file:, keep loading in this WebView.
                if (url.startsWith("http")) {
                    Intent webActivity = new Intent(WaitActivity.this, WebActivity.class);
                    webActivity.putExtra("Url", url);
                    startActivity(webActivity);
                    return true;
                }
                return false;
            }
        });
        // Shown before loadPage, which may need a server round trip when no page data is cached.
        popWebView.setVisibility(View.VISIBLE);
        loadPage("pop");
    }

    public final void clearCacheIfVersionChanged() {
        // Uses versionNameKey in the application store, separate from the version kept in the
        // user-data store by checkFirstRun. On a mismatch the Web directory is deleted, refilled
        // from the sources assets, and the installed version is stored.
        String versionName = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.versionNameKey, AppUtils.StorageType.String);
        if (!getVersionName(this).equals(versionName)) {
            String SDPath = getExternalFilesDir(null).getPath() + "/Web/";

            AppUtils.deleteRecursive(new File(SDPath));
            AppUtils.copyAssets(this, "sources", SDPath);
            AppUtils.putMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.versionNameKey, getVersionName(this));
        }
    }

    public final void prepareWebDirectory() {
        // Copies the sources assets into Web when the recorded channel differs from the current
        // one or the directory is missing; files already there are not deleted first.
        String oldChannel = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.isCopyKey, AppUtils.StorageType.String);
        File file = new File(getExternalFilesDir(null).getPath(), "Web/");
        if (!oldChannel.equals(MainApplication.AppState.channelId) || !file.exists()) {
            if (!file.exists()) {
                file.mkdirs();
            }
            AppUtils.copyAssets(this, "sources", getExternalFilesDir(null).getPath() + "/Web/");
        }
    }

    public final void syncResourceVersions() {
        // With network, versions are seeded only on first install, a channel change or a missing
        // Web directory; offline they are seeded every time. Page SDK versions are keyed by
        // FileName online but by Tag offline.
        try {
            if (Function.isNetworkAvailable(this)) {
                Boolean isInStalled = (Boolean) AppUtils.getMmkvValue(this, getString(R.string.application_name), "isInStalled", AppUtils.StorageType.Boolean);
                String oldChannel = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.isCopyKey, AppUtils.StorageType.String);
                File file = new File(getExternalFilesDir(null).getPath(), "Web/");
                if (!isInStalled || !oldChannel.equals(MainApplication.AppState.channelId) || !file.exists()) {
                    prepareWebDirectory();
                    for (int i = 0; i < pageSdkArray.length(); i++) {
                        JSONObject jItem = pageSdkArray.getJSONObject(i);
                        // Example: a PageSDK item with FileName "x.js" and Version "4" stores the
                        // int 4 under "x.js"; an HtmlVersion item with DataId "7" and
                        // ModuleVersion "2" stores 2 under "ModuleVersion7".
                        AppUtils.putMmkvValue(this, getString(R.string.application_name), jItem.getString("FileName"), Integer.parseInt(jItem.getString("Version")));
                    }
                    for (int i = 0; i < htmlVersionArray.length(); i++) {
                        JSONObject jItem = htmlVersionArray.getJSONObject(i);
                        AppUtils.putMmkvValue(this, getString(R.string.application_name), "ModuleVersion" + jItem.getString("DataId"), Integer.parseInt(jItem.getString("ModuleVersion")));
                    }
                }
            } else {
                prepareWebDirectory();
                for (int i = 0; i < pageSdkArray.length(); i++) {
                    JSONObject jItem = pageSdkArray.getJSONObject(i);
                    AppUtils.putMmkvValue(this, getString(R.string.application_name), jItem.getString("Tag"), Integer.parseInt(jItem.getString("Version")));
                }
                for (int i = 0; i < htmlVersionArray.length(); i++) {
                    JSONObject jItem = htmlVersionArray.getJSONObject(i);
                    AppUtils.putMmkvValue(this, getString(R.string.application_name), "ModuleVersion" + jItem.getString("DataId"), Integer.parseInt(jItem.getString("ModuleVersion")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        // Hides the system bars for a full-screen start screen, with dark status text, a white
        // navigation bar and automatic dark mode when they show.
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white).autoDarkModeEnable(true, 0.2f).hideBar(BarHide.FLAG_HIDE_BAR).init();
        AppUtils.putMmkvValue(this, getString(R.string.userdata), "BigScreen", "1");
        /*如果有新的子渠道包则清空之前的数据*/
        String oldChannel = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), MainApplication.AppState.isCopyKey, AppUtils.StorageType.String);
        // A channel different from the one startCountdown last recorded wipes the whole
        // application store before anything below reads it.
        if (!oldChannel.equals(MainApplication.AppState.channelId)) {
            AppUtils.clearMmkv(this, getString(R.string.application_name));
        }
        // Order matters: views and scheduler first, then the Web directory refresh, then the
        // config that loads the ad into waitImg and seeds versions, and only then the protocol or
        // first-run flow that can start the countdown.
        initViews();
        // 检查版本号并清除缓存
        clearCacheIfVersionChanged();
        initSystemSet();
        checkProtocol();
    }

    /**
     * One Countdown holds remainingSeconds for every tick the scheduler runs from it.
     */
    public final Runnable countdownRunnable = new Countdown(this);
    /**
     * Posted one second after the countdown shows 0; the destroyed check stops that delayed post
     * from opening login once the activity has been torn down.
     */
    public Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed()) {
                jumpToLogin();
            }
        }
    };


}
