/*
 * Robolectric tests that open the mini app "shop" from a host web page, check how it is
 * downloaded, unpacked and laid out in tabs, and check how the local copy is listed and deleted.
 * reset() zeroes the shared static state and writes the app's files to the test backend before
 * every test. page() and open() then drive the same path a real page takes: PublicWeb's bridge
 * calls JumpMiniApp, and the intent it starts is built into a MiniAppMainActivity. shown() waits
 * for the tab bar to fill before anything reads the page maps. The last test drives
 * MiniAppDownloader alone against a local HTTP server.
 */
package com.ralbetro.creator.miniApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.web.PublicWeb;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.DownloadCallback;
import unnamed.MiniAppBridge;
import unnamed.MiniAppDownloader;
import unnamed.WebJsBridge;

/** Job 1 (JumpMiniApp: download, unpack, tabs), job 5 (local list, delete) and the downloader's outcomes. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppLaunchTest {
    /**
     * Page entry template with five slots: title, navBarStype, navBackColor, titleColor, and extra
     * fields. The fifth slot must start with a comma, as in detail's
     * ",\"isBack\":\"0\",\"backFun\":\"onBack()\"", or the JSON breaks.
     */
    static final String PAGE = "{\"title\":\"%s\",\"preferredStatusBarStyle\":\"lightContent\",\"navBarStype\":\"%s\",\"navBackColor\":\"%s\",\"titleColor\":\"%s\"%s}";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Statics outlive a test. Adds the mini app "shop" (tabs home, list; page detail) to the backend. */
    static void reset() throws Exception {
        MainApplication.SessionState.sessionCount = 0;
        MainApplication.SessionState.sessionHistory.clear();
        MainApplication.CacheState.loadCount = 0;
        // The backend root comes from TestSupport; the unpacked app lives under miniapp/shop, and
        // createDirectories accepts a folder that is already there.
        Path dir = Files.createDirectories(TestSupport.startBackend().resolve("miniapp/shop"));
        // VerNo 1 here is the version the launch test expects stored as shopVerNo, and the one the
        // up-to-date test fakes locally.
        Files.write(dir.resolveSibling("shop.properties"), "VerNum=1.0.0\nVerNo=1\n".getBytes());
        // Both tabs share one style block of normal and selected text colours, background and
        // icons.
        String tab = "\"TextColorNormal\":\"#999999\",\"TextColorSelect\":\"#ff0000\",\"BgColor\":\"#ffffff\",\"IconNoamal\":\"i.png\",\"IconSelected\":\"i.png\"";
        // Written as UTF-8 because the names are Chinese. Home uses bar style 2 with colour pairs,
        // list style 0 with no colours, and detail style 1 with isBack 0 and backFun onBack().
        Files.write(dir.resolve("MiniAppInfo.json"), ("{\"miniAppName\":\"小店\",\"miniAppIcon\":\"i.png\",\"miniAppProjectIntroduction\":\"卖东西\","
                + "\"miniAppEntityName\":\"某公司\",\"singlePage\":\"0\",\"data\":[{\"Url\":\"home\",\"TextInfo\":\"首页\"," + tab + "},"
                + "{\"Url\":\"list\",\"TextInfo\":\"列表\"," + tab + "}],\"pageInfo\":{\"home\":" + String.format(PAGE, "首页", "2", "#000000,#ff0000", "#ffffff,#000000", "")
                + ",\"list\":" + String.format(PAGE, "列表", "0", "", "", "")
                + ",\"detail\":" + String.format(PAGE, "详情", "1", "#00ff00", "#0000ff", ",\"isBack\":\"0\",\"backFun\":\"onBack()\"") + "}}").getBytes("UTF-8"));
        // Each page's body is "<p>name</p>", so tests can tell which file a WebView loaded by
        // comparing the loaded data.
        for (String page : new String[]{"home", "list", "detail"}) {
            Files.write(dir.resolve(page + ".html"), ("<p>" + page + "</p>").getBytes());
        }
    }

    /**
     * Builds a PublicWeb page for "home" and finds its WebView in AppState.pageMap under "home"
     * plus the current counter. It returns that view's "Func" interface, so the counter must not
     * change between setup and lookup.
     */
    static WebJsBridge page(Application app) {
        Robolectric.buildActivity(PublicWeb.class, new Intent(app, PublicWeb.class).putExtra("Url", "home").putExtra("Jump", 0)).setup();
        return (WebJsBridge) shadowOf((WebView) MainApplication.AppState.pageMap.get("home" + MainApplication.AppState.counter)).getJavascriptInterface("Func");
    }

    /**
     * Builds the activity that from asked to start, so it must follow the call that started it;
     * each call consumes one queued intent.
     */
    static <T extends Activity> T start(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Tabs appear only after the app is loaded, which comes later than setup(), so callers wait
     * here before reading pages or clicking tabs.
     */
    static <T extends Activity> T shown(T activity) throws InterruptedException {
        ViewGroup tabs = activity.findViewById(R.id.bottom_nl);
        TestSupport.idleUntil(() -> tabs.getChildCount() > 0);
        return activity;
    }

    /**
     * Asks for the detail path as well. The intent is taken from the application's shadow because
     * the jump starts the activity there, and tabs may not exist yet on return.
     */
    static MiniAppMainActivity open(Application app, String id) throws InterruptedException {
        page(app).JumpMiniApp("{\"MiniAppId\":\"" + id + "\",\"Path\":\"detail\"}");
        return Robolectric.buildActivity(MiniAppMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Page maps are keyed by page name ("home", "list", "detail", "index") and hold that page's
     * WebView.
     */
    static WebView web(Map pages, String key) {
        return (WebView) pages.get(key);
    }

    static MiniAppBridge func(Map pages, String key) {
        return (MiniAppBridge) shadowOf(web(pages, key)).getJavascriptInterface("Func");
    }

    /**
     * Each page's title bar is a sibling of its WebView, so it is looked up from the WebView's
     * parent.
     */
    static View bar(WebView web) {
        return ((View) web.getParent()).findViewById(R.id.title_bar);
    }

    /**
     * Returns the HTML last given to loadDataWithBaseURL, not a URL.
     */
    static String html(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void jumpDownloadsUnpacksAndShowsEachTabWithItsTitleBar() throws Exception {
        MiniAppMainActivity mini = shown(open(app, "shop"));
        Map pages = MainApplication.SessionState.sessionMap;
        assertEquals("<p>home</p>", html(web(pages, "home")));
        // The base URL points at the unpacked folder MiniApp/shop/, so relative links resolve
        // inside the app.
        assertTrue(shadowOf(web(pages, "home")).getLastLoadDataWithBaseURL().baseUrl.endsWith("/MiniApp/shop/"));
        assertFalse(web(pages, "home").getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web(pages, "home").getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(1, AppUtils.getMmkvValue(app, "mini_app", "shopVerNo", AppUtils.StorageType.Int));
        // The download progress view is gone once the app is shown.
        assertNull(mini.findViewById(R.id.rl_miniapp_progress));
        assertTrue(((String) AppUtils.getMmkvValue(app, "mini_app", "miniUsageRecord", AppUtils.StorageType.String)).contains("\"name\":\"小店\""));

        // Home uses style 2, and its first navBackColor #000000 gives opaque 0xff000000.
        assertEquals(0xff000000, ((ColorDrawable) bar(web(pages, "home")).getBackground()).getColor());
        // List uses style 0, so its bar is hidden.
        assertEquals(View.GONE, bar(web(pages, "list")).getVisibility());
        ViewGroup tabs = mini.findViewById(R.id.bottom_nl);
        // Tab 1 switches the visible container from content to content2 and sets sessionIndex to
        // 1.
        tabs.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, mini.findViewById(R.id.content2).getVisibility());
        assertEquals(View.GONE, mini.findViewById(R.id.content).getVisibility());
        assertEquals(1, MainApplication.SessionState.sessionIndex);
    }

    @Test
    public void upToDateAppIsShownFromDiskWithoutDownloading() throws Exception {
        // Puts a local copy whose home.html differs from the backend's, with stored version 1
        // equal to VerNo 1. Seeing "<p>local</p>" proves nothing was downloaded over it.
        File dir = new File(app.getExternalFilesDir(null), "MiniApp/shop");
        dir.mkdirs();
        Files.copy(TestSupport.startBackend().resolve("miniapp/shop/MiniAppInfo.json"), dir.toPath().resolve("MiniAppInfo.json"));
        Files.write(dir.toPath().resolve("home.html"), "<p>local</p>".getBytes());
        AppUtils.putMmkvValue(app, "mini_app", "shopVerNo", 1);
        shown(open(app, "shop"));
        assertEquals("<p>local</p>", html(web(MainApplication.SessionState.sessionMap, "home")));
    }

    @Test
    public void aTokenFromYesterdayIsRenewed() throws Exception {
        // Uses 25 hours, not 24, so the stamp stays more than a day old after the format drops the
        // seconds.
        String dayAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 25 * 3600_000L));
        AppUtils.putMmkvValue(app, "mini_app", "shoptokenTime", dayAgo);
        AppUtils.putMmkvValue(app, "mini_app", "shopToken", "expired");
        // The app must still open after the stale token is renewed.
        shown(open(app, "shop"));
    }

    /** Once the user has allowed the mini app, each host's start schedules the pending page; its timer thread then ends. */
    @Test
    public void anAllowedAppsTimerThreadEnds() throws Exception {
        AppUtils.putMmkvValue(app, "mini_app", "isAuthorization", "true");
        // Counts scheduler threads first, so the check works even if other tests left some alive.
        long before = timers();
        shown(open(app, "shop"));
        assertTrue(timers() > before);
        // Passes only once the new timer thread has exited.
        TestSupport.idleUntil(() -> timers() == before);
        // The half-screen host must also start a timer thread and let it end.
        page(app).JumpHalfScreenApp("{\"HalfScreenId\":\"shop\"}");
        shown(Robolectric.buildActivity(HalfAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
        assertTrue(timers() > before);
        TestSupport.idleUntil(() -> timers() == before);
    }

    /**
     * Counts threads named like default executor workers ("pool-") whose stack is waiting in a
     * ScheduledThreadPoolExecutor queue, that is, live scheduled-executor threads.
     */
    private static long timers() {
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().startsWith("pool-")
                && Arrays.toString(t.getValue()).contains("ScheduledThreadPoolExecutor$DelayedWorkQueue")).count();
    }

    @Test
    public void aRefusedRequestShowsTheFailureToast() throws Exception {
        // The backend has no "unknown" app, so the request fails and the app failure toast is
        // expected.
        open(app, "unknown");
        TestSupport.idleUntil(() -> "小程序加载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void localListAndDelete() throws Exception {
        shown(open(app, "shop"));
        WebJsBridge page = page(app);
        // Only "shop" is on disk after the launch.
        assertEquals("shop", page.MiniAppLocalList());
        page.MiniAppDelete();
        assertFalse(new File(app.getExternalFilesDir(null), "MiniApp").exists());
        assertEquals("", page.MiniAppLocalList());
        // Deleting the app also resets its stored version to 0, so the next launch downloads
        // again.
        assertEquals(0, AppUtils.getMmkvValue(app, "mini_app", "shopVerNo", AppUtils.StorageType.Int));
    }

    @Test
    public void downloaderAnswersOnceForEachOutcomeAndTakesTheRingAway() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds one entry under the folder c, the id the downloader is given below.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("c/MiniAppInfo.json"));
            out.write("{}".getBytes());
        }
        // Port 0 makes the server pick a free port, which download() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath();
            byte[] body = name.equals("/chunked") ? zip.toByteArray() : "not a zip".getBytes();
            // A length of 0 makes the JDK server send /chunked with chunked encoding, so there is
            // no content length. /missing gets 404, and every other path gets 200 with a body that
            // is not a zip.
            ex.sendResponseHeaders(name.equals("/missing") ? 404 : 200, name.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A bare activity with an empty ConstraintLayout, so the downloader's ring is the only
        // child and its removal shows as a count of 0.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConstraintLayout container = new ConstraintLayout(activity);
        activity.setContentView(container);
        assertEquals("success", download(activity, container, server, "chunked"));
        assertTrue(new File(app.getExternalFilesDir(null), "MiniApp/c/MiniAppInfo.json").exists());
        assertEquals(0, container.getChildCount());
        // The progress stays non-negative even with no content length to divide by.
        assertTrue(last.progressBar.progress >= 0);
        assertEquals("fail", download(activity, container, server, "bad"));
        assertEquals("fail", download(activity, container, server, "missing"));
        server.stop(0);
    }

    /**
     * Keeps the last downloader so a test can read its progress bar after the call.
     */
    private static MiniAppDownloader last;

    /**
     * Runs one download of id "c" at version "1". It waits for the first answer, then waits 300 ms
     * and drains the main looper so that any second answer would arrive, and requires exactly one.
     * The list is synchronized because answers may come from another thread.
     */
    private static String download(Activity activity, ViewGroup container, HttpServer server, String name) throws Exception {
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        last = new MiniAppDownloader(activity, container, "c", new DownloadCallback() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFail() {
                answers.add("fail");
            }

            @Override
            public void onUpToDate() {
                answers.add("up to date");
            }
        });
        last.download("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name, "1", 1);
        TestSupport.idleUntil(() -> !answers.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }
}
