/*
 * Opens a PublicWeb page through Pages.open and reaches its Func bridge through func(), then
 * checks what each call does to the app by purpose. The areas covered are device info, storage and
 * cache, navigation, page UI, sensors and location. Started activities are read through started()
 * and the JavaScript a page receives through js(). Some effects are posted to the main thread and
 * appear only after idle().
 */
package com.ralbetro.creator.web;

import static com.ralbetro.creator.web.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.lxj.xpopup.impl.LoadingPopupView;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.actitivy.MainActivity;
import com.ralbetro.creator.customView.CoustomRefreshPopup;
import com.ralbetro.creator.customView.CustomPopup;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.MiniAppMainActivity;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;
import com.ralbetro.creator.tool.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.time.Duration;

import unnamed.WebJsBridge;

/** Job 3: what a page asks of the app through Func, by purpose. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        WebJsBridge func = func(open("user-setting", 0));
        // A sticky battery broadcast with level 40 on a scale of 80 gives 40 / 80 × 100 = 50.0
        // percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80));
        assertEquals(50.0, new JSONObject(func.getDeviceInfo()).getDouble("BatteryPercentage"), 0);
        assertEquals("1.0.0", func.GetAppVersion());
        assertEquals("1", func.IsNet());
        assertEquals("Mobile", func.getNetworkConnectionType());
        assertTrue(func.getStatusBarHeight() > 0);

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "code 42"));
        assertEquals("code 42", func.getClipboardContent());
        // After clearing, the clipboard reads back as an empty string.
        func.clearClipboard();
        assertEquals("", func.getClipboardContent());

        // The value arrives as a JSON string; brightness applies only after the looper is idled,
        // while volume reads back at once.
        func.Brightness("{\"value\":\"0.3\"}");
        idle();
        assertEquals(0.3, func.getBrightness(), 0);
        func.VolumeControl("{\"value\":\"0.6\"}");
        assertEquals(0.6, func.getVolume(), 0);
    }

    @Test
    public void pageStorage() throws Exception {
        // The backend must be running, because CachePicture fetches from the local host.
        TestSupport.startBackend();
        WebJsBridge func = func(open("user-setting", 0));
        func.putCookieInfo("token", "t-1");
        assertEquals("t-1", func.getCookieInfo("token"));

        String url = "http://127.0.0.1:18080/Test.json";
        // An uncached URL is returned as-is while the fetch runs; none.png draws an error reply,
        // which must not produce a file.
        func.CachePicture("http://127.0.0.1:18080/none.png");
        assertEquals(url, func.CachePicture(url));
        File cached = new File(app.getExternalFilesDir(null), "ckb/Cache/Test.json");
        TestSupport.idleUntil(() -> cached.length() > 0);
        assertFalse("an error reply is not cached", new File(cached.getParent(), "none.png").exists());
        // Once the file has bytes, the local path is returned with an "?r=" suffix.
        assertTrue(func.CachePicture(url).startsWith(cached.getPath() + "?r="));
        // CacheSize reports the byte count of the single cached file as a string, and "0" once
        // ClearAppCache has deleted it.
        assertEquals(String.valueOf(cached.length()), func.CacheSize());
        func.ClearAppCache();
        assertFalse(cached.exists());
        assertEquals("0", func.CacheSize());
    }

    @Test
    public void navigation() throws Exception {
        PublicWeb page = open("user-setting", 0);
        WebJsBridge func = func(page);
        // A page id opens PublicWeb with the given Jump, while a full http URL opens WebActivity.
        func.GotoUrl("user-login", 3);
        assertEquals(3, started(PublicWeb.class, "Url", "user-login").getIntExtra("Jump", 0));
        func.GotoUrl("http://127.0.0.1:18080/about.html", 1);
        started(WebActivity.class, "Url", "http://127.0.0.1:18080/about.html");
        // Browsing is handed to an outside app through ACTION_VIEW.
        func.GotoUrlByBrowse("http://127.0.0.1:18080/download.html");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        func.GoToMap("map");
        started(PublicMapWeb.class, "Url", "map");
        func.GoToVideo("video");
        // GoToVideo ignores its argument here: PublicVideoWeb gets the current page's id,
        // user-setting.
        started(PublicVideoWeb.class, "Url", "user-setting");
        func.JumpMiniApp("{\"MiniAppId\":\"demo\"}");
        started(MiniAppMainActivity.class, "jumpMiniObj", "{\"MiniAppId\":\"demo\"}");
        func.JumpHalfScreenApp("{\"HalfScreenId\":\"demo\"}");
        started(HalfAppActivity.class, "jumpMiniObj", "{\"HalfScreenId\":\"demo\"}");
        // GotoMain starts MainActivity with no Url extra and sets AppState.isReady.
        func.GotoMain();
        started(MainActivity.class, "Url", null);
        assertTrue(MainApplication.AppState.isReady);

        // GoBack finishes the calling page; DestroyActivity finishes the page whose bridge is
        // called.
        func.GoBack("GoBack#1");
        assertTrue(page.isFinishing());
        PublicWeb other = open("user-login", 0);
        func(other).DestroyActivity();
        assertTrue(other.isFinishing());
    }

    @Test
    public void pageUi() throws Exception {
        PublicWeb page = open("user-setting", 0);
        WebJsBridge func = func(page);
        fromPage(() -> func.SetTitle("Profile"));
        assertEquals("Profile", page.titleText.getText().toString());
        func.SetRightButtonTitle("{\"ButtonTitle\":\"Save\",\"FontSize\":\"14\",\"TitleColor\":\"#FF0000\"}");
        // A hex colour without '#' becomes the opaque status bar colour 0xFFFF0000 once the looper
        // is idled.
        func.SetStatusBarBgColor("FF0000");
        idle();
        assertEquals("Save", page.rightText1.getText().toString());
        assertEquals(0xFFFF0000, page.getWindow().getStatusBarColor());

        func.ShowLoading();
        assertNotNull(popup(page, LoadingPopupView.class));
        func.HideLoading();
        assertNull(popup(page, LoadingPopupView.class));
        func.PopupShow("{\"Url\":\"pop\"}");
        assertNotNull(popup(page, CustomPopup.class));
        // Hide "1" reloads the page's web view once, and Hide "0" shows the refresh popup.
        func.RefreshDialog("{\"Hide\":\"1\"}");
        idle();
        assertEquals(1, shadowOf(page.currentWebView).getReloadInvocations());
        func.RefreshDialog("{\"Hide\":\"0\"}");
        assertNotNull(popup(page, CoustomRefreshPopup.class));

        // The drawer web view loads the asset text for "pop" and the drawer opens; settle is
        // needed before isOpen reads true.
        func.Drawer("{\"Url\":\"pop\"}");
        settle(page);
        assertEquals(Function.readAssetText(app, "pop"), shadowOf(page.drawerWebView).getLastLoadDataWithBaseURL().data);
        assertTrue(page.drawerLayout.isOpen());
        fromPage(func::DrawerBack);
        settle(page);
        assertFalse(page.drawerLayout.isOpen());
    }

    @Test
    public void sensorsAnswerThePage() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The accelerometer must exist before the page opens, so that OpenGyro finds a sensor to
        // listen to.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        PublicWeb page = open("user-setting", 0);
        WebJsBridge func = func(page);
        func.OpenGyro("{\"MethodName\":\"onGyro\"}");
        // z is reported minus standard gravity: 12.80665 − 9.80665 = 3, while x and y pass through
        // as 1 and 2.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 2, 12.80665f}).build());
        assertEquals("onGyro({\"x\":1,\"y\":2,\"z\":3})", js(page));
        func.CloseGyro();
        // CloseGyro unregisters the page's listener from the accelerometer.
        assertFalse(shadowSensors.hasListener(page.sensorListener, accelerometer));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be on and fine location granted before GetLocation; the
        // callback then gets longitude first, then latitude, both quoted.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        func.GetLocation("onPlace");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(104.06);
        here.setLatitude(30.67);
        shadowOf(locations).simulateLocation(here);
        assertEquals("onPlace('104.06','30.67')", js(page));
    }

    /** Runs the drawer's slide (Robolectric does not draw). */
    private static void settle(PublicWeb page) {
        // Advances the clock by a second so the slide's frames run, moves the drawer with
        // computeScroll, then flushes what that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.drawerLayout.computeScroll();
        idle();
    }
}
