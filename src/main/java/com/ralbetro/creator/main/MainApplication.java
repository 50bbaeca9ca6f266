/*
 * Sets up the app's shared services once per process, publishes launcher shortcuts, and holds
 * process-wide mutable state in static nested classes. onCreate calls initServices before
 * createShortcuts, so toasts, MMKV storage, logging and the HTTP request stack are configured
 * before any shortcut is built. initServices installs one global request configuration made of a
 * default OkHttp client, a server configuration and a handler that hands most callbacks to
 * RequestHandlerDefaults. createShortcuts turns each entry of a bundled JSON asset into a dynamic
 * shortcut that opens PublicWeb with that entry's URL. AppState, CacheState and SessionState hold
 * public static fields that other screens, such as Start, read and write directly.
 */
package com.ralbetro.creator.main;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.web.PublicWeb;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import unnamed.LogFormatStrategy;
import unnamed.LogcatAdapter;
import unnamed.RequestConfig;
import unnamed.RequestHandler;
import unnamed.RequestHandlerDefaults;
import unnamed.HttpRequestBase;
import unnamed.ServerConfig;
import unnamed.ToastUtil;

public class MainApplication extends Application {

    @Override

    public void onCreate() {

        super.onCreate();

        // Application.onCreate runs once per process, so both steps run once per process.
        initServices(); // 初始化插件
        createShortcuts(); // 创建 app 快捷方式
    }

    /**
     * Only forwards to the framework; nothing of the app's own is released here or in
     * onTrimMemory.
     */
    @Override

    public void onLowMemory() {

        super.onLowMemory();

    }

    @Override

    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

    }

    /*
     * 初始化插件服务
     */

    public final void initServices() {

        // init toast utils
        // 初始化吐司
        // 使用时直接调用,ToastUtil.show(str)
        ToastUtil.init(this);

        // init mmkv
        // 初始化 mmkv
        MMKV.initialize(this);

        // Every message the tracker sends through this adapter carries this tag.
        LogFormatStrategy config = LogFormatStrategy.newBuilder().tag("MyTAG").build();
        AnalyticsTracker.addAdapter(new LogcatAdapter(config) {
            // Returning true for every priority and message means the adapter filters out nothing
            // by level.
            @Override
            public boolean isLoggable(int priority, String messageReport) {
                return true;
            }
        });

        // 初始化网络请求
        ServerConfig configuration = new ServerConfig(this);

        // Six of the callbacks here hand their arguments to RequestHandlerDefaults, passing this
        // handler as the first argument.
        RequestHandler requestHandler = new RequestHandler() {
            @Override public Object readCache(HttpRequestBase task, Type type, long contentLength) {
                return RequestHandlerDefaults.readCache(this, task, type, contentLength);
            }

            @Override public void onDownloadStart(HttpRequestBase task, File cacheFolder) {
                RequestHandlerDefaults.onDownloadStart(this, task, cacheFolder);
            }

            @Override public boolean writeCache(HttpRequestBase task, Response clientResponse, Object cacheObject) {
                return RequestHandlerDefaults.writeCache(this, task, clientResponse, cacheObject);
            }

            @Override public Type getType(Object o) {
                return RequestHandlerDefaults.getType(this, o);
            }

            @Override public void onDownloadSuccess(HttpRequestBase task, Response response, File file) {
                RequestHandlerDefaults.onDownloadSuccess(this, task, response, file);

            }

            @Override public Exception requestFail(HttpRequestBase task, Exception e) {
                return RequestHandlerDefaults.requestFail(this, task, e);
            }

            // Passes the download failure on, as the default handling of requestFail above does.
            @Override public Exception downloadFail(HttpRequestBase task, Exception e) {
                return e;
            }

            @Override public Object requestSuccess(HttpRequestBase task, Response response, Type type) {
                return null;
            }
        };

        // Only the configuration installed here is used by later requests; install is called after
        // every setter, with a retry count of 2 and a retry time of 2000.
        RequestConfig.with(new OkHttpClient.Builder().build())
                .setServer(configuration)
                .setHandler(requestHandler)
                .setRetryCount(2)
                .setRetryTime(2000).install();
    }

    /**
     * Builds dynamic launcher shortcuts from the JSON array in the asset
     * sources/ShortcutItems.txt. Each item must carry the string fields LocalizedTitle and Url.
     */
    public void createShortcuts() {

        // 读取快捷方式文件内容
        String fileContent = AppUtils.readAssetText(this, "sources/ShortcutItems.txt");

        // 获取所有快捷方式信息
        List<String> titleList = new ArrayList<>();
        // The title list and this list are filled in step, so position i in each refers to the
        // same item.
        List<String> urlList = new ArrayList<>();

        // A JSON error ends parsing at that point and is only printed. If the array itself cannot
        // be parsed, both lists stay empty.
        try {
            JSONArray itemArray = new JSONArray(fileContent);
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemObj = itemArray.getJSONObject(i);
                titleList.add(itemObj.getString("LocalizedTitle"));
                urlList.add(itemObj.getString("Url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 组织所有快捷方式信息
        List<ShortcutInfo> shortCutList = new ArrayList<>();

        // 获取手机快捷方式管理器
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        for (int i = 0; i < titleList.size(); i++) {

            // ShortcutInfo needs an intent that has an action, which is why ACTION_VIEW is set
            // even though the target activity is named explicitly.
            Intent intent = new Intent(this, PublicWeb.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("Url", urlList.get(i));
            intent.putExtra("Shortcut", true);

            // 保存此 url 作为当前网址
            AppState.currentUrl = urlList.get(i);

            // Ids come from the position: the third item gets "id2". They are unique within one
            // call.
            ShortcutInfo shortCut = new ShortcutInfo.Builder(this, "id" + i)
                    .setShortLabel(titleList.get(i))
                    .setIcon(Icon.createWithResource(this, R.drawable.referral_code))
                    .setIntent(intent)
                    .build();

            // After the loop, AppState.currentUrl holds the URL of the last item.
            shortCutList.add(shortCut);
        }

        // Replaces all of this app's dynamic shortcuts with this list, so an empty list removes
        // any shortcuts published earlier.
        shortcutManager.setDynamicShortcuts(shortCutList);
    }

    /**
     * Process-wide state kept in public static fields without synchronization. Values last only as
     * long as the process, so a restarted process starts again from these initializers.
     */
    public static abstract class AppState {
        public static Map pageMap = new HashMap();
        public static Map tagMap = new HashMap();
        public static Map extraMap = new HashMap();
        public static boolean isReady = false;
        public static String appName;
        public static File photoFile;
        public static String currentUrl = "";
        public static int isLeftSide;
        public static String leftSideUrl;
        public static boolean isRunning = false;

        public static String isCopyKey = "IsCopy";
        public static String versionNameKey = "versionName";
        public static Boolean isEnabled = true;
        public static int counter = 0;
        public static String channelId = "8";
        public static String tabUrl;
        public static String connectErrUrl;
        public static String pageSdkZip;
        public static String startAdPhoto;
        /**
         * Stays null until WaitActivity.applyStartConfig or Start.applySystemSet runs; Start loads
         * the system set first when it finds it null.
         */
        public static JSONArray afterStartPhotos;
        public static String startAdUrl;
        /**
         * Filled by Start.openMainActivity from the stored or bundled app info list just before
         * MainActivity opens.
         */
        public static JSONArray appInfoList;
        public static String lastError = "";
        public static String drawerModuleVersionKey = "DrawerModuleVersion";
        public static int selectedIndex = -1;
        public static String pushDeviceId = "";
        public static boolean musicPlaying = false;
        public static boolean isWaiting = false;
        public static String pendingUrl = "";
        public static List<String> modulePageUrls = new ArrayList<>();
        public static int imageWidth = 0;
        public static int imageHeight = 0;
        public static float imageQuality = 0;

        public static int photoCount = 0;

        public static Map<String, String> statusBarColors = new HashMap<>();
        public static Map statusBarStyles = new HashMap();

        public static List showTitles = new ArrayList();
        public static JSONObject settings = new JSONObject();
        public static HashMap stateMap = new HashMap();
        public static Map pendingJump = new HashMap();
        public static Boolean firstFocus = true;
        public static JSONObject downloadProgress = new JSONObject();

    }

    /**
     * Static fields that live as long as the process and return to these initial values only when
     * a new process starts.
     */
    public static abstract class CacheState {
        public static Map cacheMap = new HashMap();
        public static int loadCount = 0;
        public static int openCount = 0;
        public static String name = "";
        public static String title = "";
        public static String path = "";
        public static String page = "";
        public static String pendingPage = "";
        public static boolean backEnabled = true;
        public static List entries = new ArrayList();
        public static ArrayList history = new ArrayList();
        public static int position = 0;
    }

    /**
     * Process-lifetime static fields, grouped like CacheState but under separate names.
     */
    public static abstract class SessionState {
        public static Map sessionMap = new HashMap();
        public static int sessionCount = 0;
        public static int sessionOpenCount = 0;
        public static String sessionId = "";
        public static String sessionAppName = "";
        public static String sessionPage = "";
        public static String sessionPendingPage = "";
        public static boolean sessionBackEnabled = true;
        public static List sessionItems = new ArrayList();
        public static ArrayList sessionHistory = new ArrayList();
        public static int sessionIndex = 0;
    }
}
