/*
 * Calls the JsBridge that the first tab's WebView exposes as "Func", as that tab's page would, and
 * checks what MainActivity and the system services show afterwards. Every test opens the screen
 * through MainScreenTest.open with the bundled tabs and takes the bridge from MainScreenTest.func.
 * Tests that fetch from the backend start it first. Popups are added as children of the window's
 * decor view, which is where the popup helper looks for them.
 */
package com.ralbetro.creator.actitivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.customView.CustomPopup;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.web.PublicWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import unnamed.BackgroundExecutor;
import unnamed.JsBridge;
import unnamed.WebModuleFragment;

/** A tab page's calls into the app through its "Func" (JsBridge). */
@RunWith(RobolectricTestRunner.class)
public class TabBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T> T popup(MainActivity a, Class<T> type) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Scans the decor view's children from the last one down, so the most recently added view
        // of the type is returned; if there is none, the AssertionError names the type.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(decor.getChildAt(i))) {
                return type.cast(decor.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void statusBarColourAndStyleSetByAPageApplyToItsTab() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        // The colour is hex without #, and the tab index is passed as a string; both calls target
        // tab 2 while tab 0 is showing.
        func.SetStatusBarBgColor("FF0000", "2");
        func.SetStatusBarStyle("lightContent", 2, "2");
        a.bottomBar.getChildAt(2).performClick();
        MainScreenTest.idle();
        // After switching to tab 2, its stored colour and style apply: opaque red, with the
        // light-status flag cleared by lightContent.
        assertEquals(0xFFFF0000, a.getWindow().getStatusBarColor());
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        a.bottomBar.getChildAt(0).performClick();
        MainScreenTest.idle();
        // Back on tab 0 the alpha byte is 0, so tab 2's colour did not carry over.
        assertEquals(0, a.getWindow().getStatusBarColor() >>> 24);
    }

    @Test
    public void drawerPopupAndBadgesFollowThePage() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        func.Drawer("{\"Url\":\"user-setting\"}");
        MainScreenTest.frames(a);
        assertTrue(a.drawerLayout.isDrawerOpen());
        assertEquals(Function.readAssetText(a, "user-setting"), shadowOf(a.drawerWebView).getLastLoadDataWithBaseURL().data);

        func.PopupShow("{\"Url\":\"pop\",\"Width\":\"0.5\"}");
        MainScreenTest.idle();
        CustomPopup pop = popup(a, CustomPopup.class);
        assertEquals(Function.readAssetText(a, "pop"), shadowOf(pop.webView).getLastLoadDataWithBaseURL().data);
        // Width 0.5 is a fraction of the screen width, computed with integer division: on a
        // 320-pixel-wide screen the popup is 160 pixels wide.
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels / 2, pop.getPopupWidth());

        func.SetBadgeValue("1", "120");
        // Counts are shown capped, so 120 appears as 99+ while 7 appears unchanged;
        // ClearBadgeValue hides the badge.
        assertEquals("99+", a.badgeViews.get(1).getBadgeViewHelper().getBadgeText());
        func.SetBadgeValue("1", "7");
        assertEquals("7", a.badgeViews.get(1).getBadgeViewHelper().getBadgeText());
        func.ClearBadgeValue("1");
        assertFalse(a.badgeViews.get(1).getBadgeViewHelper().isShowBadge());
    }

    @Test
    public void dialogsRunThePageScriptAndShockVibrates() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        func.ShowDialog("标题", "内容", "好", "取消", "confirmed()");
        MainScreenTest.idle();
        popup(a, ConfirmPopupView.class).tv_confirm.performClick();
        MainScreenTest.idle();
        // The confirm button runs the callback script given to ShowDialog in the bridge's own
        // WebView.
        assertEquals("confirmed()", shadowOf(func.webView).getLastEvaluatedJavascript());
        func.ShowMsg("标题", "内容");
        MainScreenTest.idle();
        // ShowMsg gets no button texts from the page, so its confirm label is a fixed one.
        assertEquals("知道了", popup(a, ConfirmPopupView.class).tv_confirm.getText().toString());
        func.Shock();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void refreshShowsTheOverlayOrReloadsAndPageCheckLoadsTheNewerModule() throws Exception {
        Path data = TestSupport.startBackend();
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        WebModuleFragment home = (WebModuleFragment) a.fragments.get(0);
        func.RefreshDialog("{\"Hide\":\"0\"}");
        MainScreenTest.idle();
        // Hide 0 shows the refresh overlay, while Hide 1 reloads the page once instead.
        assertEquals(View.VISIBLE, home.refreshLayout.getVisibility());
        func.RefreshDialog("{\"Hide\":\"1\"}");
        MainScreenTest.idle();
        assertEquals(1, shadowOf(home.webView).getReloadInvocations());

        String module = Files.readString(data.resolve("files/module/home.html"));
        func.PageCheck();
        // PageCheck fetches the home module from the backend; the test waits until the WebView
        // shows it, then checks that it was also stored under htmlhome in the app_template store.
        TestSupport.idleUntil(() -> module.equals(shadowOf(home.webView).getLastLoadDataWithBaseURL().data));
        assertEquals(module, AppUtils.getMmkvValue(a, a.getString(R.string.app_template), "htmlhome", AppUtils.StorageType.String));
    }

    @Test
    public void aCachedPictureIsKeptUntilClearAppCache() throws Exception {
        Path data = TestSupport.startBackend();
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        String url = "http://127.0.0.1:18080/static/js/creator-sdk.js";
        File cached = new File(a.getExternalFilesDir(null), "ckb/Cache/creator-sdk.js");
        long size = Files.size(data.resolve("files/static/js/creator-sdk.js"));
        // A missing picture gets an error reply, and the test checks below that nothing is written
        // for it.
        func.CachePicture("http://127.0.0.1:18080/static/none.png");
        // While the file is not cached, the call returns the remote URL unchanged and downloads
        // the file in the background.
        assertEquals(url, func.CachePicture(url));
        // Comparing lengths makes the wait end only when the whole file has been written.
        TestSupport.idleUntil(() -> cached.length() == size);
        assertFalse("an error reply is not cached", new File(cached.getParent(), "none.png").exists());
        // Once the file is cached, the answer is the local path plus a ?r= query.
        assertTrue(func.CachePicture(url).startsWith(cached.getAbsolutePath() + "?r="));
        func.ClearAppCache();
        assertFalse(cached.exists());
    }

    @Test
    public void clipboardNetworkDeviceInfoAndQrCode() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied"));
        assertEquals("copied", func.getClipboardContent());
        // Robolectric's default network is reported as Mobile, both here and in the device info.
        assertEquals("Mobile", func.getNetworkConnectionType());
        func.clearClipboard();
        assertEquals("", func.getClipboardContent());
        // The battery level is read from the sticky ACTION_BATTERY_CHANGED broadcast, so level 40
        // of scale 100 gives BatteryPercentage 40.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100));
        JSONObject device = new JSONObject(func.getDeviceInfo());
        assertEquals("Mobile", device.getString("Connection"));
        assertEquals(40, device.getInt("BatteryPercentage"));

        // Builds a real QR image for qr-text, with set modules black and the rest white, then
        // saves it as PNG and Base64-encodes it; QRCodeBase64 must decode it back to the text.
        BitMatrix matrix = new QRCodeWriter().encode("qr-text", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertEquals("qr-text", func.QRCodeBase64(Base64.getEncoder().encodeToString(png.toByteArray())));
    }

    @Test
    public void phoneCallAsksForThePermissionFirst() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        func.PhoneCall("10086");
        // Without CALL_PHONE, the first call asks for it with request code 4; once the permission
        // is granted, the same call starts ACTION_CALL on a tel: URI.
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        func.PhoneCall("10086");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void alipayOpensPage48OnlyWhenPaid() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.getExecutor();
        // The pay call runs on BackgroundExecutor. With no test result set, the wait ends when the
        // executor's completed count rises, and idle then delivers whatever it posted, leaving no
        // started activity.
        long done = background.getCompletedTaskCount();
        func.Alipay("app_id=1&biz_content={}");
        TestSupport.idleUntil(() -> background.getCompletedTaskCount() > done);
        MainScreenTest.idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the test result 9000, a page with Url 48 is started; finally clears the result so
        // later tests see none.
        PayTask.setTestResult("9000");
        try {
            func.Alipay("app_id=1&biz_content={}");
            Intent[] next = new Intent[1];
            TestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals("48", next[0].getStringExtra("Url"));
        } finally {
            PayTask.setTestResult(null);
        }
    }

    @Test
    public void gotoUrlCountsEveryVisitAndOpensThePage() throws Exception {
        MainActivity a = MainScreenTest.open(MainScreenTest.bundledTabs()).get();
        JsBridge func = MainScreenTest.func(a);
        func.GotoUrl("user-setting", 2);
        func.GotoUrl("user-setting", 2);
        // Each GotoUrl raises a per-Url count in the BuriedPoint JSON of the userdata store, so
        // two calls give count 2.
        String visits = (String) AppUtils.getMmkvValue(a, a.getString(R.string.userdata), "BuriedPoint", AppUtils.StorageType.String);
        assertEquals(2, new JSONObject(visits).getJSONObject("user-setting").getInt("count"));
        // The next started activity is the one from the first call: PublicWeb on that Url, with
        // Jump 2 passed through.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PublicWeb.class.getName(), page.getComponent().getClassName());
        assertEquals("user-setting", page.getStringExtra("Url"));
        assertEquals(2, page.getIntExtra("Jump", 0));
    }
}
