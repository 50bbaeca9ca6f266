/*
 * Drives MainActivity under Robolectric from the state the launcher leaves. open copies the
 * bundled web sources into Web/, stores a tab list under InfoList and runs setup(). Its static
 * helpers are reused by RemoteConfigTest and TabBridgeTest, so a change to them reaches those
 * tests as well. Tests that need network replies call TestSupport.startBackend and write into the
 * returned directory before the screen opens. Work posted to the main looper runs only when a test
 * idles it, which is why many checks follow idle or idleUntil.
 */
package com.ralbetro.creator.actitivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.web.PublicWeb;
import com.ralbetro.creator.web.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import unnamed.JsBridge;
import unnamed.WebModuleFragment;

/** The main screen as the login page's GotoMain opens it: tabs, back, pending pages, scan result, screenshot watcher. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the launcher leaves behind (web sources under Web/, the tab list in the store), then MainActivity. */
    static ActivityController<MainActivity> open(String tabs) {
        // The tab list must be stored before buildActivity, since setup() runs the create, start
        // and resume steps in one go and the tabs are built during them; the returned controller
        // is therefore already resumed.
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.copyAssets(app, "sources", app.getExternalFilesDir(null).getPath() + "/Web/");
        AppUtils.putMmkvValue(app, app.getString(R.string.application_name), "InfoList", tabs);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
    }

    static String bundledTabs() throws Exception {
        // The InfoList asset is a JSON object whose data field holds the tab array as text, so
        // callers wrap the result in JSONArray to edit it and hand the text back to open.
        return new JSONObject(Function.readAssetText(RuntimeEnvironment.getApplication(), "InfoList")).getString("data");
    }

    static JsBridge func(MainActivity a) {
        // Only the first tab's WebView is asked for the interface registered as "Func", so the
        // cast fails if that tab is not a WebModuleFragment.
        return (JsBridge) shadowOf(((WebModuleFragment) a.fragments.get(0)).webView).getJavascriptInterface("Func");
    }

    static void idle() {
        // Runs what is already due on the main looper without moving the clock forward, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run: it moves only when the window draws. */
    static void frames(Activity a) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Three rounds of one simulated second each, with a draw after every advance, give the
        // slide time to settle whether it is opening or closing.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static TextView tabText(MainActivity a, int index) {
        return a.bottomBar.getChildAt(index).findViewById(R.id.tabText);
    }

    @Test
    public void tabsComeFromTheStoredListAndATapSwitchesFrameColourAndStatusBar() throws Exception {
        Path data = TestSupport.startBackend();
        // String.replace swaps every "home" in the copied config, giving a news page whose module
        // is the news.html written next.
        Files.writeString(data.resolve("pages/news.json"), Files.readString(data.resolve("pages/home.json")).replace("home", "news"));
        Files.writeString(data.resolve("files/module/news.html"), "<p>news</p>");
        JSONArray tabs = new JSONArray(bundledTabs());
        // BgColor is given without a leading #; the assertion on the bar's background shows that
        // the screen adds it before parsing.
        tabs.getJSONObject(0).put("ShowTitle", "1").put("BgColor", "fafafa");
        tabs.getJSONObject(2).put("Url", "news").put("ShowTitle", "0");
        MainActivity a = open(tabs.toString()).get();

        assertEquals(3, a.bottomBar.getChildCount());
        assertEquals("关于", tabText(a, 1).getText().toString());
        assertEquals(Color.parseColor("#fafafa"), ((ColorDrawable) a.bottomBar.getBackground()).getColor());
        WebView home = ((WebModuleFragment) a.fragments.get(0)).webView;
        assertEquals(Function.readAssetText(a, "home"), shadowOf(home).getLastLoadDataWithBaseURL().data);
        assertFalse(home.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(home.getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(tabs.getJSONObject(1).getString("Url"), shadowOf((WebView) a.contentFrame2.getChildAt(0)).getLastLoadedUrl());
        WebView news = ((WebModuleFragment) a.fragments.get(2)).webView;
        // The news module comes from the backend, so the test waits for it instead of idling once.
        TestSupport.idleUntil(() -> shadowOf(news).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>news</p>", shadowOf(news).getLastLoadDataWithBaseURL().data);
        View content = a.findViewById(android.R.id.content);
        // ShowTitle 1 on the selected first tab leaves top padding on the content view; ShowTitle
        // 0 on tab 2 removes it after the tap.
        assertTrue(content.getPaddingTop() > 0);

        a.bottomBar.getChildAt(2).performClick();
        // Frames count from 1 while tab indexes count from 0, so tab index 2 lives in
        // contentFrame3.
        assertEquals(View.VISIBLE, a.contentFrame3.getVisibility());
        assertEquals(View.GONE, a.contentFrame1.getVisibility());
        assertEquals(Color.parseColor("#1677ff"), tabText(a, 2).getCurrentTextColor());
        assertEquals(Color.parseColor("#999999"), tabText(a, 0).getCurrentTextColor());
        assertEquals(0, content.getPaddingTop());
        assertEquals("news", MainApplication.AppState.tabUrl);
    }

    @Test
    public void aFailedModuleDownloadKeepsTheModuleAndALateConfigIsDropped() throws Exception {
        Path data = TestSupport.startBackend();
        Path module = app.getExternalFilesDir(null).toPath().resolve("Web/gone.html");
        Files.createDirectories(module.getParent());
        Files.writeString(module, "<p>good</p>");
        JSONObject home = new JSONObject(Function.readAssetText(app, "LocalPageInfo")).getJSONObject("pagehome").getJSONObject("data");
        // The stored pagehome config is the bundled one with ModuleFileName changed, so opening
        // the home tab asks the backend for gone.html.
        AppUtils.putMmkvValue(app, app.getString(R.string.application_name), "pagehome", home.put("ModuleFileName", "gone.html").toString());
        ActivityController<MainActivity> controller = open(bundledTabs());
        Thread.sleep(1000); // the server's 404 comes back well within this
        // The 404 leaves the module's old content on disk, and the stored module version for home
        // stays at 0.
        assertEquals("<p>good</p>", Files.readString(module));
        assertEquals(0, AppUtils.getMmkvValue(app, app.getString(R.string.application_name), "ModuleVersionhome", AppUtils.StorageType.Int));

        Files.writeString(data.resolve("pages/late.json"), Files.readString(data.resolve("pages/home.json")));
        WebModuleFragment tab = (WebModuleFragment) controller.get().fragments.get(0);
        // The tab object is kept before the activity is destroyed so that its webConfig and
        // loadPage can still be reached afterwards.
        controller.pause().stop().destroy();
        tab.webConfig.fetchPage("late", app.getString(R.string.app_kind), tab::loadPage); // its reply comes after the close
        // The stored pagelate entry shows that the reply was handled; the test passes as long as
        // handing it to the destroyed tab's loadPage throws nothing on the looper.
        TestSupport.idleUntil(() -> !"".equals(AppUtils.getMmkvValue(app, app.getString(R.string.application_name), "pagelate", AppUtils.StorageType.String)));
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnASecondPressWithinTwoSeconds() throws Exception {
        MainActivity a = open(bundledTabs()).get();
        func(a).Drawer("{\"Url\":\"user-setting\"}");
        frames(a);
        assertTrue(a.drawerLayout.isDrawerOpen());
        assertFalse(a.drawerWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(a.drawerWebView.getSettings().getAllowFileAccessFromFileURLs());
        // With the drawer open, back only closes it and shows no toast.
        a.onBackPressed();
        frames(a);
        assertFalse(a.drawerLayout.isDrawerOpen());
        assertEquals(0, ShadowToast.shownToastCount());

        a.onBackPressed();
        // A real sleep rather than idleFor, so the two-second window expires in wall-clock time.
        Thread.sleep(2100);
        // More than two seconds later, this press counts as a new first press and toasts again, so
        // two toasts have been shown in total.
        a.onBackPressed();
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pendingPagesOpenAtStart() throws Exception {
        MainApplication.AppState.isWaiting = true;
        MainApplication.AppState.pendingUrl = "http://127.0.0.1:18080/about.html";
        MainApplication.AppState.pendingJump.put("id", "user-setting");
        MainApplication.AppState.isRunning = true;
        MainApplication.AppState.currentUrl = "home";
        // isRunning goes back to false in finally, so a failing open cannot leave it set for later
        // tests.
        try {
            open(bundledTabs());
        } finally {
            MainApplication.AppState.isRunning = false;
        }
        // getNextStartedActivity returns starts in the order they were made: first an activity
        // carrying currentUrl, then the pending jump in PublicWeb, then the pending URL in
        // WebActivity.
        assertEquals("home", shadowOf(app).getNextStartedActivity().getStringExtra("Url"));
        Intent jump = shadowOf(app).getNextStartedActivity();
        assertEquals(PublicWeb.class.getName(), jump.getComponent().getClassName());
        assertEquals("user-setting", jump.getStringExtra("Url"));
        assertEquals(1, jump.getExtras().getInt("Jump", 0));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/about.html", web.getStringExtra("Url"));
    }

    @Test
    public void aScanResultIsStoredAndACancelIsToasted() throws Exception {
        MainActivity a = open(bundledTabs()).get();
        // The ZXing result for REQUEST_CODE carries the scanned text in the SCAN_RESULT extra, and
        // the screen stores it under ScanContent in the userdata store.
        a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "code-42"));
        assertEquals("code-42", AppUtils.getMmkvValue(a, a.getString(R.string.userdata), "ScanContent", AppUtils.StorageType.String));
        a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenshotWatcherRunsBetweenResumeAndPause() throws Exception {
        ActivityController<MainActivity> controller = open(bundledTabs());
        MainActivity a = controller.get();
        // Resuming registers one observer on external image media and pausing removes it, so
        // nothing watches for screenshots while the screen is paused.
        assertEquals(1, shadowOf(a.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        controller.pause();
        assertEquals(0, shadowOf(a.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }
}
