/*
 * Exercises the bridge that mini-app pages get as "Func", reached through MiniAppLaunchTest's
 * helpers, which look pages up by name in the shared MainApplication.SessionState.sessionMap.
 * Before each test, state is reset, a user JSON and userId u1 are written to userdata, and the
 * "shop" mini app opens on its home page. Calls that wait for the user's answer run on their own
 * executor thread while the test idles the main looper and clicks, as a page's JavaScript thread
 * would wait.
 */
package com.ralbetro.creator.miniApp;

import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.func;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.open;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.shown;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.start;
import static com.ralbetro.creator.miniApp.MiniAppLaunchTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.MiniAppBridge;

/** Job 4: the mini-app bridge ("Func" on a mini-app page), by purpose. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppBridgeTest {
    /**
     * Sent as the authorization secret; the expected answer is built with the same key and iv.
     */
    private static final String KEY = "0123456789abcdefghijklmn";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A static map that the helpers search by page name for a page's WebView and bridge.
     */
    private final Map pages = MainApplication.SessionState.sessionMap;
    private MiniAppMainActivity mini;

    @Before
    public void setUp() throws Exception {
        MiniAppLaunchTest.reset();
        AppUtils.putMmkvValue(app, "userdata", "user", "{\"HeadPhoto\":\"\",\"RealName\":\"张三\",\"Mobile\":\"13800000000\"}");
        AppUtils.putMmkvValue(app, "userdata", "userId", "u1");
        mini = shown(open(app, "shop"));
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text containing the search text, ignoring case; the first
        // match is returned, or null if there is none.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** As the page does it: the call blocks the JS thread until the user answers the popup. */
    private String authorize(int button) throws Exception {
        // The call blocks until the popup is answered, so it cannot run on the test thread, which
        // must click the button.
        Future<String> answer = Executors.newSingleThreadExecutor().submit(() -> func(pages, "home").MiniAppAuthorization(
                "{\"UserInfoKey\":\"user\",\"userKey\":\"userId\",\"appId\":\"app\",\"secret\":\"" + KEY + "\",\"iv\":\"12345678\"}"));
        View decor = mini.getWindow().getDecorView();
        // The popup is built on the main looper, so idleUntil runs the looper until the button
        // exists.
        TestSupport.idleUntil(() -> decor.findViewById(button) != null);
        assertEquals("小店", ((TextView) decor.findViewById(R.id.empower_title_name)).getText());
        decor.findViewById(button).performClick();
        return answer.get();
    }

    @Test
    public void allowAnswersTheEncryptedUserAndOpensThePendingPath() throws Exception {
        // Allow answers with the appId and userId joined, app plus u1 giving appu1, encrypted with
        // the secret and iv.
        assertEquals(AppUtils.encryptDesede("appu1", KEY, "12345678"), authorize(R.id.empower_detail_grant));
        assertEquals("u1", func(pages, "home").MiniAppGetUserInfo("userId"));
        // Authorization also starts an activity for the pending path; start brings it up as a
        // MiniAppMainActivity whose detail page shows the detail module.
        TestSupport.idleUntil(() -> shadowOf(mini).peekNextStartedActivity() != null);
        start(mini, MiniAppMainActivity.class);
        assertEquals("<p>detail</p>", MiniAppLaunchTest.html(web(pages, "detail")));
    }

    @Test
    public void denyAnswersEmpty() throws Exception {
        // Deny answers empty, the user id stays hidden and no authorization is stored.
        assertEquals("", authorize(R.id.empower_detail_deny));
        assertEquals("", func(pages, "home").MiniAppGetUserInfo("userId"));
        assertEquals("", AppUtils.getMmkvValue(app, "mini_app", "isAuthorization", AppUtils.StorageType.String));
    }

    @Test
    public void userInfoAndCookies() {
        MiniAppBridge func = func(pages, "home");
        // Before authorization the user id reads empty even though userId is stored, while cookies
        // round-trip without it.
        assertEquals("", func.MiniAppGetUserInfo("userId"));
        func.MiniAppPutCookieInfo("cart", "3");
        assertEquals("3", func.MiniAppGetCookieInfo("cart"));
    }

    /** On a pushed page: the app's own grant is asked first, then the position goes to that page. */
    @Test
    public void locationAsksForTheAppsGrantAndAnswersThePushedPage() throws Exception {
        // The jump pushes a second MiniAppMainActivity for detail, and the location request below
        // comes from that page.
        func(pages, "home").MiniAppPageJump("detail");
        MiniAppMainActivity pushed = start(mini, MiniAppMainActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        func(pages, "detail").MiniAppLocation();
        shadowOf(Looper.getMainLooper()).idle();
        // Even with the app's location permission already granted, the mini app's own grant is
        // asked for, on the pushed activity.
        assertNotNull(withText(pushed.getWindow().getDecorView(), "小店想访问你的位置"));
        withText(pushed.getWindow().getDecorView(), "允许").performClick();
        // Allow records the grant as "true" for location.
        assertEquals("true", AppUtils.getMiniAppPermission(app, 1, "location"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(104.1);
        here.setLatitude(30.5);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // Longitude comes first in the GetLocation call, as the values given to the simulated fix
        // show.
        assertEquals("GetLocation('104.1','30.5')", shadowOf(web(pages, "detail")).getLastEvaluatedJavascript());
        assertEquals("0", func(pages, "detail").MiniAppContentHeight());
    }

    @Test
    public void phoneShakeSizesPopupAndClose() throws Exception {
        MiniAppBridge func = func(pages, "home");
        func.MiniAppPhoneCall("10086");
        assertEquals("tel:10086", shadowOf(app).getNextStartedActivity().getDataString());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        func.MiniAppShake("");
        // An accelerometer event with x = 20 counts as a shake and vibrates for 500 ms.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 9.8f}).build());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("24.0", func.MiniAppStatusBarHeight());
        // Called from another thread, as a page would call it, while idleUntil runs the main
        // looper until the answer is ready.
        Future<String> height = Executors.newSingleThreadExecutor().submit(func::MiniAppContentHeight);
        TestSupport.idleUntil(height::isDone);
        assertEquals(String.valueOf(web(pages, "home").getContentHeight()), height.get());
        func.HalfScreenApp("");
        shadowOf(Looper.getMainLooper()).idle();
        // HalfScreenApp adds the wv_pop view to the window.
        assertNotNull(mini.getWindow().getDecorView().findViewById(R.id.wv_pop));
        func.MiniAppClose();
        assertTrue(mini.isFinishing());
    }
}
