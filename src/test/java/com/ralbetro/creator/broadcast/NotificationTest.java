/*
 * Covers two paths. Agreeing on WaitActivity's privacy popup leads to push registration, whose
 * device id is stored under ApnsDeviceId in userdata and handed to pages by PublicWeb's bridge. A
 * broadcast to AlarmReceiver posts one notification whose content intent opens MainActivity.
 */
package com.ralbetro.creator.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.actitivy.MainActivity;
import com.ralbetro.creator.actitivy.WaitActivity;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.web.PublicWeb;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.JsInterface;
import unnamed.WebJsBridge;

/** Push registration at start, and the alarm's notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptedPrivacyRegistersPushAndPagesGetTheDeviceId() throws Exception {
        TestSupport.startBackend();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the package's launch intent, as a tap on the app icon would start it.
        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, launch).setup().get();
        ((JsInterface) shadowOf(wait.popWebView).getJavascriptInterface("Func")).agree();
        // A one-element array lets the lambda keep the last value it read, for the assertion after
        // the wait.
        String[] stored = new String[1];
        // Registration finishes asynchronously, so the test waits until the stored id is
        // non-empty.
        TestSupport.idleUntil(() -> !"".equals(stored[0] = (String) AppUtils.getMmkvValue(app, app.getString(R.string.userdata), "ApnsDeviceId", AppUtils.StorageType.String)));
        assertEquals(PushServiceFactory.getCloudPushService().getDeviceId(), stored[0]);

        PublicWeb page = Robolectric.buildActivity(PublicWeb.class, new Intent(app, PublicWeb.class).putExtra("Url", "user-setting")).setup().get();
        // The Func bridge of a PublicWeb page returns the same stored id.
        assertEquals(stored[0], ((WebJsBridge) shadowOf(page.currentWebView).getJavascriptInterface("Func")).GetAliyunDeviceId());
    }

    @Test
    public void alarmPostsANotificationThatOpensMainActivity() throws Exception {
        // The Intent names AlarmReceiver directly, so no alarm needs to fire.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("抢红包啦！", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        PendingIntent open = posted.get(0).contentIntent;
        assertTrue("Android 12+ refuses a PendingIntent without a mutability flag",
                (shadowOf(open).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        // Firing the intent records the start, which must name MainActivity.
        open.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
