/*
 * Test helpers that drive PublicWeb the way the app does and read back what its WebView and bridge
 * received. A test seeds a page with store, opens it with open, then inspects it through web,
 * html, func, js and popup, which all go through the Robolectric shadow of page.currentWebView.
 * Calls meant to come from page script go through fromPage. Work posted to the main looper is seen
 * only after idle runs it.
 */
package com.ralbetro.creator.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import unnamed.WebJsBridge;

/** Opens pages as the app does; reads what they got. */
final class Pages {
    static void reset() {
        // Zeroes the shared counter in MainApplication.AppState; tests call this before opening
        // pages so each one starts from the same count.
        MainApplication.AppState.counter = 0;
    }

    static PublicWeb open(String id, int jump) {
        Context app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the returned page has already gone through
        // onCreate with its Url and Jump extras.
        return Robolectric.buildActivity(PublicWeb.class, new Intent(app, PublicWeb.class).putExtra("Url", id).putExtra("Jump", jump)).setup().get();
    }

    /** Stores a page config (user-setting's with the given keys) and template. */
    static void store(String id, String html, String... keysAndValues) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starts from the data object of the bundled pageuser-setting entry, so any key that is
        // not passed keeps that page's value.
        JSONObject config = new JSONObject(Function.readAssetText(app, "LocalPageInfo")).getJSONObject("pageuser-setting").getJSONObject("data");
        // keysAndValues are read as pairs: an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The config goes to the store named by R.string.application_name under "page" + id, and
        // the template to the R.string.app_template store under "html" + id; id "shop" gives the
        // keys pageshop and htmlshop.
        AppUtils.putMmkvValue(app, app.getString(R.string.application_name), "page" + id, config.toString());
        AppUtils.putMmkvValue(app, app.getString(R.string.app_template), "html" + id, html);
    }

    static Intent started(Class<?> type, String extra, String value) {
        // Takes the next queued started activity off the shadow. If none was started, intent is
        // null and the next line throws NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
        return intent;
    }

    static String action(String kind, String url) throws Exception {
        // Jump is put as the string "2", not as a number.
        return new JSONObject().put("Kind", kind).put("Url", url).put("Jump", "2").toString();
    }

    static ShadowWebView web(PublicWeb page) {
        return shadowOf(page.currentWebView);
    }

    static String html(PublicWeb page) {
        // Throws NullPointerException if the page has not called loadDataWithBaseURL yet.
        return web(page).getLastLoadDataWithBaseURL().data;
    }

    static WebJsBridge func(PublicWeb page) {
        return (WebJsBridge) web(page).getJavascriptInterface("Func");
    }

    /** Calls Func from another thread, as the WebView does. */
    static void fromPage(Runnable call) throws InterruptedException {
        // A one-slot array lets the handler lambda store the error, and join() makes that write
        // visible here.
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(call);
        bridge.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        bridge.start();
        bridge.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Runs whatever the bridge posted to the main thread before the caller checks results.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String js(PublicWeb page) {
        // Idles first so that a posted evaluateJavascript call has already run.
        idle();
        return web(page).getLastEvaluatedJavascript();
    }

    /** The popup of that type over the page, or null. */
    static <T extends View> T popup(PublicWeb page, Class<T> type) {
        idle();
        ViewGroup decor = (ViewGroup) page.getWindow().getDecorView();
        // Only direct children of the decor view are checked, and the first match wins.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) {
                return type.cast(decor.getChildAt(i));
            }
        }
        return null;
    }
}
