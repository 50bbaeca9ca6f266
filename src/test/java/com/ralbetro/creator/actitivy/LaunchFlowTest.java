/*
 * Tests the launch path by building activities one at a time from the intents the previous one
 * started, checking stored MMKV values, files under the Web folder and view state along the way.
 * Most tests begin at WaitActivity through launch, which records each activity so the @After
 * method can stop its countdown. Helpers stand in for the user: func calls the privacy page's
 * "Func" object, notice finds the confirm popup, and firstLaunch completes first-run consent.
 * getNextStartedActivity consumes the intent it returns, so tests read it once per expected start,
 * and a null afterwards means nothing new was started.
 */
package com.ralbetro.creator.actitivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lxj.xpopup.impl.ConfirmPopupView;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.main.Start;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.web.PublicWeb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.JsInterface;

/** The launch flow from the launcher: privacy page, first-run notice, guide pages, countdown, start ad, web resources, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * Store names for stored and putMmkvValue: APP holds SystemSet, versions and IsCopy, while
     * USER holds the consent and first-run flags.
     */
    private static final String APP = "creator_app";
    private static final String USER = "userdata";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every WaitActivity built by launch, so each countdown scheduler is shut down after the test,
     * even when the test fails midway.
     */
    private final List<WaitActivity> launched = new ArrayList<>();

    /**
     * isReady is static and the shortcut test sets it true; clearing it starts the next test on
     * the not-yet-started path.
     */
    @After
    public void stopCountdowns() {
        for (WaitActivity w : launched) {
            w.scheduler.shutdownNow();
        }
        MainApplication.AppState.isReady = false;
    }

    private WaitActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WaitActivity w = Robolectric.buildActivity(WaitActivity.class, intent).setup().get();
        launched.add(w);
        return w;
    }

    /**
     * Calling agree() on this object stands in for the page's Func.agree() button.
     */
    private static JsInterface func(WaitActivity w) {
        return (JsInterface) shadowOf(w.popWebView).getJavascriptInterface("Func");
    }

    /**
     * Idles the main looper first so a popup posted by the previous step is attached; only direct
     * children of the decor view are searched, and null means no popup.
     */
    private static ConfirmPopupView notice(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ConfirmPopupView) {
                return (ConfirmPopupView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** First launch: agrees to the privacy page and confirms the notice. */
    private void firstLaunch() {
        WaitActivity w = launch();
        func(w).agree();
        notice(w).tv_confirm.performClick();
        // Consuming the Start intent here leaves the calling test to see only the starts caused by
        // its own later launches.
        assertEquals(Start.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private Object stored(String store, String key, AppUtils.StorageType type) {
        return AppUtils.getMmkvValue(app, store, key, type);
    }

    /**
     * new File drops the trailing slash, so web("") is "<external files>/Web", and the first test
     * appends "/" to compare it with the page's base URL.
     */
    private File web(String path) {
        return new File(app.getExternalFilesDir(null), "Web/" + path);
    }

    /**
     * Jump defaults to 0 here, so an intent without that extra fails the check.
     */
    private static void assertLogin(Intent intent) {
        assertEquals(PublicWeb.class.getName(), intent.getComponent().getClassName());
        assertEquals("user-login", intent.getStringExtra("Url"));
        assertEquals(1, intent.getIntExtra("Jump", 0));
    }

    /**
     * Robolectric records the resource a drawable was built from; ImageViews are read by their
     * drawable, other views such as the indicator dots by their background, and 0 means no
     * drawable.
     */
    private static int resId(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Collects the data of every loadDataWithBaseURL page in the tree, depth-first; pages opened
     * by URL add nothing.
     */
    private static String pageText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            text.append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(pageText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void firstLaunchLeadsThroughPrivacyPageAndNoticeToGuidePagesWhoseLastImageOpensMain() throws Exception {
        WaitActivity w = launch();
        assertEquals(View.VISIBLE, w.popWebView.getVisibility());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(w.popWebView).getLastLoadDataWithBaseURL();
        assertEquals("file://" + web("").getPath() + "/", page.baseUrl);
        assertTrue(page.data.contains("Func.agree()"));
        assertNull(notice(w));

        func(w).agree();
        assertEquals("1", stored(USER, "IsLookProtocal", AppUtils.StorageType.String));
        assertEquals(View.GONE, w.popWebView.getVisibility());
        ConfirmPopupView notice = notice(w);
        // The device id is already stored by the time the notice is up, before it is confirmed.
        assertNotEquals("", stored(USER, "ApnsDeviceId", AppUtils.StorageType.String));
        assertEquals("用户须知", notice.tv_title.getText().toString());
        notice.tv_confirm.performClick();
        assertEquals(1, stored(USER, "isFirst", AppUtils.StorageType.Int));
        assertTrue(w.isFinishing());

        // Start is built from the intent WaitActivity started, as the system would build it.
        Start start = Robolectric.buildActivity(Start.class, shadowOf(app).getNextStartedActivity()).setup().get();
        List<View> pages = ((Start.ImagePagerAdapter) start.viewPager.getAdapter()).viewList;
        assertEquals(2, pages.size());
        assertEquals(2, start.indexLayout.getChildCount());
        // Guide images load asynchronously, so the test waits for the last page's image before
        // tapping it.
        TestSupport.idleUntil(() -> ((ImageView) pages.get(1).findViewById(R.id.image)).getDrawable() != null);
        pages.get(1).findViewById(R.id.image).performClick();
        assertTrue(start.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("the bundled tabs", 3, main.bottomBar.getChildCount());
    }

    @Test
    public void firstLaunchWithoutGuideImagesGoesToLogin() {
        WaitActivity w = launch();
        func(w).agree();
        // Emptying the guide list after agree but before confirm makes the confirm step find no
        // pages and go straight to login instead of Start.
        MainApplication.AppState.afterStartPhotos = new JSONArray();
        notice(w).tv_confirm.performClick();
        assertLogin(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedNoticeAsksForConsentGoesOnAndShowsAgainAtNextLaunch() {
        WaitActivity w = launch();
        func(w).agree();
        // Refusing only shows a toast; the flow still moves on to Start.
        notice(w).tv_cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先同意用户须知", ShadowToast.getTextOfLatestToast());
        assertEquals(Start.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        WaitActivity again = launch();
        // The earlier agree is kept, so the privacy page stays hidden and only the notice returns.
        assertEquals(View.GONE, again.findViewById(R.id.popWebView).getVisibility());
        notice(again).tv_confirm.performClick();
        // Once confirmed, the countdown shows at once on the same screen.
        assertEquals("跳过", again.skipText.getText().toString());
        // A third launch shows no notice.
        assertNull(notice(launch()));
    }

    @Test
    public void laterLaunchCountsDownFromThreeThenOpensLogin() throws Exception {
        firstLaunch();
        WaitActivity w = launch();
        assertEquals("跳过", w.skipText.getText().toString());
        List<String> ticks = new ArrayList<>();
        // Records each distinct non-empty countdown text until an activity start is pending; peek
        // leaves that intent for assertLogin to take.
        TestSupport.idleUntil(() -> {
            String tick = w.waitText.getText().toString();
            if (!tick.isEmpty() && !ticks.contains(tick)) {
                ticks.add(tick);
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        assertEquals(Arrays.asList("3", "2", "1", "0"), ticks);
        // The countdown view is still visible at hand-over.
        assertEquals(View.VISIBLE, w.waitView.getVisibility());
        assertLogin(shadowOf(app).getNextStartedActivity());
        assertTrue(w.isFinishing());
    }

    @Test
    public void tapOnCountdownSkipsIt() {
        firstLaunch();
        WaitActivity w = launch();
        // Tapping the countdown ends it at once: login starts, the activity finishes and its
        // scheduler is shut down.
        w.waitView.performClick();
        assertLogin(shadowOf(app).getNextStartedActivity());
        assertTrue(w.isFinishing());
        assertTrue(w.scheduler.isShutdown());
    }

    @Test
    public void startAdShowsWhenSystemSetHasOneAndItsTapOpensLogin() throws Exception {
        firstLaunch();
        WaitActivity w = launch();
        // Waits for the start ad to replace the default image R.drawable.img.
        TestSupport.idleUntil(() -> resId(w.waitImg) != 0 && resId(w.waitImg) != R.drawable.img);
        w.waitImg.performClick();
        assertLogin(shadowOf(app).getNextStartedActivity());
        assertTrue(w.isFinishing());

        JSONObject set = new JSONObject((String) stored(APP, "SystemSet", AppUtils.StorageType.String));
        // Blanking StartAdPhoto and StartAdUrl in the stored SystemSet turns the ad off for the
        // next launch: the default image stays and tapping it starts nothing.
        AppUtils.putMmkvValue(app, APP, "SystemSet", set.put("StartAdPhoto", "").put("StartAdUrl", "").toString());
        WaitActivity plain = launch();
        plain.waitImg.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(R.drawable.img, resId(plain.waitImg));
    }

    @Test
    public void firstLaunchCopiesBundledSourcesAndRecordsTheirVersions() {
        // A launch alone, with no consent, copies the bundled web sources and records version 1
        // for the SDK file and the home module.
        launch();
        assertTrue(web("static/js/creator-sdk.js").exists());
        assertTrue(web("img/guide1.png").exists());
        assertEquals("1.0.0", stored(APP, "versionName", AppUtils.StorageType.String));
        assertEquals(1, stored(APP, "creator-sdk.js", AppUtils.StorageType.Int));
        assertEquals(1, stored(APP, "ModuleVersionhome", AppUtils.StorageType.Int));
    }

    @Test
    public void versionOrChannelChangeReplacesWebWithBundledSources() throws Exception {
        firstLaunch();
        File stale = web("stale.txt");
        Files.write(stale.toPath(), "old".getBytes());
        // A launch with the same versionName leaves extra files in Web alone.
        launch();
        assertTrue(stale.exists());

        // A different stored versionName makes the next launch delete Web, copy the bundled
        // sources again and store the current versionName.
        AppUtils.putMmkvValue(app, APP, "versionName", "0.9");
        launch();
        assertFalse(stale.exists());
        assertEquals("1.0.0", stored(APP, "versionName", AppUtils.StorageType.String));

        Files.write(stale.toPath(), "old".getBytes());
        // A different IsCopy value triggers the same replacement, and that launch finishes
        // WaitActivity.
        AppUtils.putMmkvValue(app, APP, "IsCopy", "7");
        WaitActivity w = launch();
        assertFalse(stale.exists());
        assertTrue(web("static/js/creator-sdk.js").exists());
        assertTrue(w.isFinishing());
    }

    @Test
    public void downloadedPageSdkIsMovedOutOfStaticDownload() throws Exception {
        firstLaunch();
        // A newer SDK left in staticDownload replaces the copy in static on the next launch and is
        // removed from staticDownload.
        File downloaded = web("staticDownload/js/creator-sdk.js");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), "v2".getBytes());
        launch();
        assertFalse(downloaded.exists());
        assertEquals("v2", new String(Files.readAllBytes(web("static/js/creator-sdk.js").toPath())));
    }

    @Test
    public void shortcutOpensItsPageThroughTheLauncherWhenTheAppIsNotStarted() {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("设置", shortcuts.get(0).getShortLabel().toString());
        Intent intent = shortcuts.get(0).getIntent();
        // While isReady is false, PublicWeb opened from the shortcut also starts WaitActivity, yet
        // still loads the 设置 page itself.
        PublicWeb page = Robolectric.buildActivity(PublicWeb.class, intent).setup().get();
        assertEquals(WaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pageText(page.getWindow().getDecorView()).contains("<h1>设置</h1>"));

        // With the app marked started, the same intent opens only the page.
        MainApplication.AppState.isReady = true;
        Robolectric.buildActivity(PublicWeb.class, intent).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void guidePagesRestoredInAFreshProcessLoadTheSystemSetFirst() {
        // A null guide list is the state of a fresh process; Start still builds both pages and
        // both dots.
        MainApplication.AppState.afterStartPhotos = null;
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        assertEquals(2, start.viewPager.getAdapter().getCount());
        assertEquals(2, start.indexLayout.getChildCount());

        // Cleared a second time, Start finishes at once and sends the user back to WaitActivity.
        MainApplication.AppState.afterStartPhotos = null;
        assertTrue(Robolectric.buildActivity(Start.class).setup().get().isFinishing());
        assertEquals(WaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guidePagesSelectByIndicatorAndOnlyTheLastImageOpensMain() {
        launch();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        List<View> pages = ((Start.ImagePagerAdapter) start.viewPager.getAdapter()).viewList;
        // Tapping the second dot selects page 1 and moves the selected background to that dot's
        // inner view.
        start.indexLayout.getChildAt(1).performClick();
        assertEquals(1, start.viewPager.getCurrentItem());
        assertEquals(R.drawable.index_selected_background, resId(((ViewGroup) start.indexLayout.getChildAt(1)).getChildAt(0)));
        assertEquals(R.drawable.index_background, resId(((ViewGroup) start.indexLayout.getChildAt(0)).getChildAt(0)));

        // Only the last page's image leads on; tapping the first starts nothing.
        pages.get(0).findViewById(R.id.image).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
