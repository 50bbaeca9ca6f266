/*
 * Robolectric tests of pages inside the backend's "shop" app, in both the full-screen host and the
 * half-screen sheet. They reuse MiniAppLaunchTest's reset and helpers, and they read each host's
 * page WebViews from the static maps full and half. The tests cover pushed pages and back rules,
 * the capsule menu, the sheet's size and animations, and empty title colours. They also check that
 * a later session's results reach its own first page. Every pushed or newly opened screen is built
 * with start() from the activity that asked for it.
 */
package com.ralbetro.creator.miniApp;

import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.func;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.html;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.open;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.page;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.shown;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.start;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;
import com.ralbetro.creator.tool.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import unnamed.WebJsBridge;

/** Jobs 2 and 3: pages inside a full-screen mini app, its capsule menu, and the half-screen host. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the static maps themselves, so entries added after construction are seen too.
     */
    private final Map full = MainApplication.SessionState.sessionMap;
    private final Map half = MainApplication.CacheState.cacheMap;

    @Before
    public void setUp() throws Exception {
        MiniAppLaunchTest.reset();
    }

    /**
     * Both hosts share this helper: the full-screen menu button is tried first, then the
     * half-screen one. Menu items are found by integer tag; the tests use 0 for about, 1 for
     * refresh and 2 for settings.
     */
    private static void menu(Activity mini, int item) {
        View more = mini.findViewById(R.id.rl_more_miniapp);
        (more != null ? more : mini.findViewById(R.id.rl_more_half_screen)).performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(item).performClick();
    }

    private static void assertAbout(Activity about) {
        // The intro shown is miniAppProjectIntroduction from the backend's MiniAppInfo.json.
        assertEquals("卖东西", ((TextView) about.findViewById(R.id.about_intro)).getText());
    }

    @Test
    public void pushedPageWithItsBackRulesAndGoBack() throws Exception {
        MiniAppMainActivity mini = shown(open(app, "shop"));
        func(full, "home").MiniAppPageJump("\"detail\"");
        MiniAppMainActivity pushed = start(mini, MiniAppMainActivity.class);
        // A pushed page has no tab bar.
        assertEquals(View.GONE, pushed.findViewById(R.id.bottom_nl).getVisibility());
        assertEquals("<p>detail</p>", html(web(full, "detail")));
        ViewGroup bar = pushed.findViewById(R.id.title_bar);
        assertEquals("详情", ((TextView) bar.getChildAt(1)).getText());
        // The page sits below a 50 dp bar plus the status bar height.
        int top = AppUtils.dpToPx(pushed, 50) + AppUtils.getStatusBarHeight(Resources.getSystem());
        assertEquals(top, ((ViewGroup.MarginLayoutParams) web(full, "detail").getLayoutParams()).topMargin);

        // Detail has isBack 0, so the system back does not finish it.
        pushed.onBackPressed();
        assertFalse(pushed.isFinishing());
        // The bar's back button runs backFun, so the page gets onBack().
        bar.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onBack()", shadowOf(web(full, "detail")).getLastEvaluatedJavascript());
        // A count of 1 closes only the pushed page and leaves the tabs open.
        func(full, "detail").MiniAppGoBack("{\"count\":\"1\"}");
        assertTrue(pushed.isFinishing());
        assertFalse(mini.isFinishing());
    }

    @Test
    public void capsuleMenuAboutRefreshSettingsAndClose() throws Exception {
        MiniAppMainActivity mini = shown(open(app, "shop"));
        menu(mini, 0);
        // About opens as another MiniAppMainActivity showing the intro.
        assertAbout(start(mini, MiniAppMainActivity.class));
        menu(mini, 1);
        // Refresh reloads only the visible tab: home here, and list after switching tabs.
        assertEquals(1, shadowOf(web(full, "home")).getReloadInvocations());
        ((ViewGroup) mini.findViewById(R.id.bottom_nl)).getChildAt(1).performClick();
        menu(mini, 1);
        assertEquals(1, shadowOf(web(full, "list")).getReloadInvocations());
        menu(mini, 2);
        // Settings opens EmpowerActivity, where the camera switch grants camera while location
        // stays "false".
        start(mini, EmpowerActivity.class).findViewById(R.id.empower_camera).performClick();
        assertEquals("true", AppUtils.getMiniAppPermission(app, 1, "camera"));
        assertEquals("false", AppUtils.getMiniAppPermission(app, 1, "location"));
        mini.findViewById(R.id.rl_close_miniapp).performClick();
        // Close sends the task to the back instead of finishing.
        assertTrue(shadowOf(mini).isTaskMovedToBack());
    }

    @Test
    public void halfScreenAppSlidesUpWithHeaderPagesAboutAndClose() throws Exception {
        WebJsBridge page = page(app);
        page.JumpHalfScreenApp("{\"HalfScreenId\":\"shop\"}");
        HalfAppActivity sheet = shown(Robolectric.buildActivity(HalfAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
        assertEquals(R.anim.slide_in_bottom, shadowOf(sheet).getPendingTransitionEnterAnimationResourceId());
        // The sheet's height is 80 percent of the screen, truncated to int.
        assertEquals((int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.8),
                sheet.findViewById(R.id.cl_content_half_screen).getLayoutParams().height);
        assertEquals("小店", ((TextView) sheet.findViewById(R.id.tv_name_half_screen)).getText());
        // Both tabs are loaded up front, so list's HTML is there before it is chosen.
        assertEquals("<p>list</p>", html(web(half, "list")));
        ((ViewGroup) sheet.findViewById(R.id.bottom_nl)).getChildAt(1).performClick();
        menu(sheet, 1);
        assertEquals(1, shadowOf(web(half, "list")).getReloadInvocations());
        // Refresh on the list tab leaves home untouched.
        assertEquals(0, shadowOf(web(half, "home")).getReloadInvocations());

        func(half, "home").MiniAppPageJump("\"detail\"");
        HalfAppActivity pushed = start(sheet, HalfAppActivity.class);
        assertEquals("<p>detail</p>", html(web(half, "detail")));
        // About in the half-screen host is another HalfAppActivity, started from the pushed page.
        pushed.findViewById(R.id.rl_about_us_half).performClick();
        HalfAppActivity about = start(pushed, HalfAppActivity.class);
        assertAbout(about);
        about.findViewById(R.id.rl_close_half_screen).performClick();
        // Close on the top sheet finishes every sheet below it and leaves with the slide-out
        // animation.
        assertTrue(sheet.isFinishing() && pushed.isFinishing() && about.isFinishing());
        assertEquals(R.anim.slide_out_bottom, shadowOf(about).getPendingTransitionExitAnimationResourceId());
    }

    /** Title colours left empty: a style-2 tab scrolls with black text; a style-1 page whose first title colour is empty opens. */
    @Test
    public void emptyTitleColours() throws Exception {
        Path info = TestSupport.startBackend().resolve("miniapp/shop/MiniAppInfo.json");
        // Empties home's titleColor pair and makes detail's title colour ",#0000ff", whose first
        // entry is empty.
        Files.write(info, new String(Files.readAllBytes(info), "UTF-8").replace("\"#ffffff,#000000\"", "\"\"").replace("\"#0000ff\"", "\",#0000ff\"").getBytes("UTF-8"));
        MiniAppMainActivity mini = shown(open(app, "shop"));
        // Scrolling home, whose bar uses style 2, must give a black title when no colours are set.
        web(full, "home").scrollTo(0, 700);
        assertEquals(0xff000000, ((TextView) ((ViewGroup) MiniAppLaunchTest.bar(web(full, "home"))).getChildAt(1)).getCurrentTextColor());
        func(full, "home").MiniAppPageJump("\"detail\"");
        MiniAppMainActivity pushed = start(mini, MiniAppMainActivity.class);
        // The detail page still opens and shows its title.
        assertEquals("详情", ((TextView) ((ViewGroup) pushed.findViewById(R.id.title_bar)).getChildAt(1)).getText());
    }

    /** A result of the next mini app opened after another must reach its own first tab, not a page of the one before. */
    @Test
    public void aLaterSessionGetsResultsOnItsOwnPage() throws Exception {
        Intent scan = new Intent().putExtra("SCAN_RESULT", "x");
        WebJsBridge page = page(app);
        page.JumpMiniApp("{\"MiniAppId\":\"shop\"}");
        ActivityController<MiniAppMainActivity> shop = Robolectric.buildActivity(MiniAppMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((ViewGroup) shown(shop.get()).findViewById(R.id.bottom_nl)).getChildAt(1).performClick();
        page.JumpMiniApp("{\"MiniAppId\":\"demo\"}");
        shop.destroy();
        MiniAppMainActivity demo = shown(Robolectric.buildActivity(MiniAppMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
        // The scan result is sent straight to the new host with the scan request code and must
        // reach demo's first page, "index".
        demo.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        assertEquals("GetScanQR(\"x\")", shadowOf(web(full, "index")).getLastEvaluatedJavascript());

        page.JumpHalfScreenApp("{\"HalfScreenId\":\"shop\"}");
        ActivityController<HalfAppActivity> sheet = Robolectric.buildActivity(HalfAppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((ViewGroup) shown(sheet.get()).findViewById(R.id.bottom_nl)).getChildAt(1).performClick();
        // The sheet is closed and destroyed before the next sheet opens, matching the full-screen
        // case.
        sheet.get().findViewById(R.id.rl_close_half_screen).performClick();
        sheet.destroy();
        page.JumpHalfScreenApp("{\"HalfScreenId\":\"demo\"}");
        HalfAppActivity next = shown(Robolectric.buildActivity(HalfAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
        next.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        assertEquals("GetScanQR(\"x\")", shadowOf(web(half, "index")).getLastEvaluatedJavascript());
    }
}
