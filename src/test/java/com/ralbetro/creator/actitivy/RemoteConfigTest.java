/*
 * Checks what MainActivity does with its config replies. The tab list, GotoPages and SystemSet
 * land in the application_name store, the page SDK script is downloaded into Web/static/js, and
 * SystemSet can raise an update dialog or grey the window. Each test opens with only the first
 * bundled tab stored, so a changed InfoList shows that a reply was saved. openWithConfig edits the
 * backend's config.properties for one step and restores it afterwards.
 */
package com.ralbetro.creator.actitivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The main screen's config requests against the backend stand-in: tab list, GotoPages, SystemSet and PageSDK. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String stored(String key) {
        // Keys that were never written read back as an empty string, which the refused-request
        // test relies on.
        return (String) AppUtils.getMmkvValue(app, app.getString(R.string.application_name), key, AppUtils.StorageType.String);
    }

    private static String firstTabOnly() throws Exception {
        return new JSONArray().put(new JSONArray(MainScreenTest.bundledTabs()).getJSONObject(0)).toString();
    }

    /**
     * Unlike Runnable, a Step may throw checked exceptions such as InterruptedException from
     * Thread.sleep.
     */
    private interface Step {
        void run(MainActivity a) throws Exception;
    }

    /** Runs MainActivity and {@code step} while config.properties of the stand-in has {@code from} replaced by {@code to}. */
    private static MainActivity openWithConfig(String from, String to, Step step) throws Exception {
        Path config = TestSupport.startBackend().resolve("config.properties");
        String original = Files.readString(config);
        // String.replace changes every occurrence; if from is absent, the config stays as it was
        // and the step sees the defaults.
        Files.writeString(config, original.replace(from, to));
        try {
            MainActivity a = MainScreenTest.open(firstTabOnly()).get();
            // The step runs while the edited config is in place; finally restores it even when the
            // step fails, so assertions made after this returns see the original file.
            step.run(a);
            return a;
        } finally {
            Files.writeString(config, original);
        }
    }

    @Test
    public void remoteConfigStoresTabsPagesAndSystemSetAndUpdatesThePageSdk() throws Exception {
        Path data = TestSupport.startBackend();
        MainActivity a = MainScreenTest.open(firstTabOnly()).get();
        // All four results arrive asynchronously, so the wait covers each one: the SDK version
        // stored under creator-sdk.js reaching 2, the server's tab list, GotoPages and SystemSet.
        TestSupport.idleUntil(() -> (int) AppUtils.getMmkvValue(app, app.getString(R.string.application_name), "creator-sdk.js",
                AppUtils.StorageType.Int) == 2 && stored("InfoList").contains("about.html") && !stored("GotoPages").isEmpty()
                && !stored("SystemSet").isEmpty());
        assertEquals(3, new JSONArray(stored("InfoList")).length());
        assertEquals(new JSONArray(Files.readString(data.resolve("GotoPages.json"))).toString(), stored("GotoPages"));
        assertEquals("0", new JSONObject(stored("SystemSet")).getString("AppStatus"));
        assertEquals(Files.readString(data.resolve("files/static/js/creator-sdk.js")),
                Files.readString(new File(a.getExternalFilesDir(null), "Web/static/js/creator-sdk.js").toPath()));
        // With the default config the window is not greyed and no update dialog appears.
        assertEquals(View.LAYER_TYPE_NONE, a.getWindow().getDecorView().getLayerType());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerAppShowsTheUpdateDialogWhoseButtonOpensTheDownloadPage() throws Exception {
        // An AppVersion above the app's own makes the screen show the update dialog; its positive
        // button opens the download page and finishes the activity.
        MainActivity a = openWithConfig("AppVersion=1.0.0", "AppVersion=9.0.0",
                a0 -> TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/download.html", view.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theTestUserKeepsTheBundledTestTabsAndTheServerCanGreyTheApp() throws Exception {
        // With this userId stored, InfoList keeps the single tab written at open while the bar
        // shows two tabs, and greyStyle=1 gives the decor view a hardware layer.
        AppUtils.putMmkvValue(app, app.getString(R.string.userdata), "userId", "31");
        MainActivity a = openWithConfig("greyStyle=0", "greyStyle=1",
                a0 -> TestSupport.idleUntil(() -> a0.getWindow().getDecorView().getLayerType() == View.LAYER_TYPE_HARDWARE));
        assertEquals(2, a.bottomBar.getChildCount());
        assertEquals(firstTabOnly(), stored("InfoList"));
    }

    @Test
    public void aRefusedRequestChangesNothingStored() throws Exception {
        MainActivity a = openWithConfig("signKey=", "signKey=other-", a0 -> {
            // Nothing changes on a refused request, so there is no state to wait for; 100 rounds
            // of 50 ms real sleep plus 50 ms of looper time give the replies about five seconds to
            // arrive and be handled.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        });
        assertEquals(firstTabOnly(), stored("InfoList"));
        assertEquals("", stored("GotoPages"));
        assertEquals("", stored("SystemSet"));
        assertFalse(new File(a.getExternalFilesDir(null), "Web/staticDownload").exists());
    }
}
