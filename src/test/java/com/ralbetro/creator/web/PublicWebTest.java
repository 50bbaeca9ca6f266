/*
 * Robolectric tests for PublicWeb and WebActivity. PublicWeb loads a page config and an HTML
 * template by id and draws a configurable title bar; WebActivity shows a plain URL. Most tests
 * seed the MMKV stores through Pages.store or run TestSupport's backend, open a page, then check
 * the WebView's loaded data, the title views, the intents the page starts and the script it
 * evaluates. LoadWatch replaces the WebView shadow for the whole class so that a load can be
 * checked at the moment it happens. setUp resets the AppState counter before each test.
 */
package com.ralbetro.creator.web;

import static com.ralbetro.creator.web.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.lxj.xpopup.impl.ConfirmPopupView;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;

/** Jobs 1 (a page by id), 2 (title bar actions) and 5 (WebActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublicWebTest.LoadWatch.class)
public class PublicWebTest {
    /**
     * Shadows every WebView in this class. funcAtLoad is static and written only on a load, so it
     * holds the value from the latest load in the run.
     */
    @Implements(WebView.class)
    public static class LoadWatch extends ShadowWebView {
        static boolean funcAtLoad;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Captured before the load so a test can require the Func bridge to be registered
            // before the template reaches the WebView.
            funcAtLoad = getJavascriptInterface("Func") != null;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void storedPageShowsTitleBarTemplateAndFullScreenVideo() throws Exception {
        store("shop", "<p>shop</p>", "Title", "Shop", "TextColor", "#445566", "LeftBtn1", "Back", "RightBtn1", "static/img/cart.png");
        PublicWeb page = open("shop", 2);
        assertEquals("<p>shop</p>", html(page));
        // Templates load with the app's external files Web folder as the base URL, so relative
        // paths in them resolve there.
        assertEquals("file://" + app.getExternalFilesDir(null) + "/Web/", web(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(LoadWatch.funcAtLoad);
        assertEquals("Shop", page.titleText.getText().toString());
        // #445566 has no alpha, so the parsed colour is opaque: 0xFF445566.
        assertEquals(0xFF445566, page.titleText.getCurrentTextColor());
        assertEquals("Back", page.leftText1.getText().toString());
        // RightBtn1 is an image path here, so the image view shows rather than a text.
        assertEquals(View.VISIBLE, page.rightBtn1Image.getVisibility());
        // Matches the Jump value of 2 passed to open.
        assertEquals(2, page.animationType);
        for (WebView view : new WebView[] {page.currentWebView, page.drawerWebView}) {
            // Checked on both the current WebView and the drawer WebView.
            assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
            assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        }

        View video = new View(page);
        // A video that goes full screen is moved into videoContainer as its first child.
        web(page).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(View.VISIBLE, page.videoContainer.getVisibility());
        assertEquals(video, page.videoContainer.getChildAt(0));
    }

    @Test
    public void titleBarWithoutATextColourStillShows() throws Exception {
        // An empty TextColor must not stop the title from being set.
        store("plain", "", "Title", "Plain", "TextColor", "");
        assertEquals("Plain", open("plain", 0).titleText.getText().toString());
    }

    @Test
    public void unknownPageComesFromTheBackend() throws Exception {
        Path data = TestSupport.startBackend();
        // Copying user-setting.json to orders.json gives the backend an orders page with the
        // user-setting content, which the checks below expect.
        Files.copy(data.resolve("pages/user-setting.json"), data.resolve("pages/orders.json"));
        PublicWeb remote = open("orders", 0);
        // The fetch finishes asynchronously, so the test idles until the WebView has received
        // data.
        TestSupport.idleUntil(() -> web(remote).getLastLoadDataWithBaseURL() != null);
        assertEquals("设置", remote.titleText.getText().toString());
        assertEquals(read(data, "files/module/user-setting.html"), html(remote));
    }

    @Test
    public void newerModuleReloadsWhenItMustOrOnPageCheck() throws Exception {
        Path data = TestSupport.startBackend();
        String home = read(data, "files/module/home.html");
        String setting = read(data, "files/module/user-setting.html");
        PublicWeb homePage = open("home", 0);
        // Finishing a load starts the module check for the home page, and the test waits until the
        // template is replaced by the backend's home.html.
        web(homePage).getWebViewClient().onPageFinished(homePage.currentWebView, "");
        TestSupport.idleUntil(() -> html(homePage).equals(home));

        reset();
        PublicWeb settingPage = open("user-setting", 0);
        // On the setting page the same check is started by the page calling Func.PageCheck.
        func(settingPage).PageCheck();
        TestSupport.idleUntil(() -> html(settingPage).equals(setting));
    }

    @Test
    public void offlinePageShowsErrorViewAndRefreshRetries() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the page show its error view instead of loading.
        shadowOf(manager).setActiveNetworkInfo(null);
        PublicWeb page = open("user-setting", 0);
        assertEquals(View.VISIBLE, page.errorLayout.getVisibility());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Refresh retries once a connected Wi-Fi network is reported.
        page.findViewById(R.id.http_refresh).performClick();
        assertEquals(View.GONE, page.errorLayout.getVisibility());
        // The reloaded WebView is looked up in AppState.pageMap, and it holds the bundled
        // user-setting asset.
        assertEquals(Function.readAssetText(app, "user-setting"), shadowOf((WebView) MainApplication.AppState.pageMap.get("user-setting0")).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void backFinishesSkidPagesAndLoginOnSecondPress() throws Exception {
        // IsSkid "1" makes the first back press finish the page.
        store("detail", "", "IsSkid", "1");
        PublicWeb skid = open("detail", 0);
        skid.onBackPressed();
        assertTrue(skid.isFinishing());

        reset();
        PublicWeb login = open("user-login", 0);
        // On the login page the first press shows only a toast and keeps the page open; the second
        // press starts the home screen and finishes the page.
        login.onBackPressed();
        idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(login.isFinishing());
    }

    @Test
    public void visitsAndTimeOnThePageAreRecorded() throws Exception {
        PublicWeb home = open("home", 0);
        func(home).GotoUrl("user-setting", 1);
        PublicWeb setting = Robolectric.buildActivity(PublicWeb.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Moving resumeTime back 5000 ms makes onStop record about five seconds spent on the page.
        setting.resumeTime -= 5000;
        setting.onStop();
        // The second visit raises the count to 2.
        func(home).GotoUrl("user-setting", 1);
        JSONObject visits = new JSONObject((String) AppUtils.getMmkvValue(app, app.getString(R.string.userdata), "BuriedPoint",
                AppUtils.StorageType.String)).getJSONObject("user-setting");
        assertEquals(2, visits.getInt("count"));
        // dwellTime is checked in seconds with a tolerance of 1, so any value from 4 to 6 passes.
        assertEquals(5, visits.getLong("dwellTime"), 1);
    }

    @Test
    public void titleButtonsRunTheirActions() throws Exception {
        // Each title button pairs a label or image with an action: kind 2 with GoBack#1 closes the
        // page, a plain string runs as script, and kind 1 opens another page id.
        store("shop", "", "LeftBtn1", "Back", "LeftAction1", action("2", "GoBack#1"), "RightBtn1", "static/img/cart.png",
                "RightAction1", "cartClicked()", "RightBtn2", "Next", "RightAction2", action("1", "user-setting"));
        PublicWeb page = open("shop", 0);
        page.leftText1.performClick();
        assertTrue(page.isFinishing());
        page.rightBtn1Image.performClick();
        assertEquals("cartClicked()", js(page));

        page.rightText2.performClick();
        Intent next = started(PublicWeb.class, "Url", "user-setting");
        // The opened page takes its animation type from the action's Jump of "2".
        assertEquals(2, Robolectric.buildActivity(PublicWeb.class, next).setup().get().animationType);
    }

    @Test
    public void nativeActionsOpenShowCallAndRunScripts() throws Exception {
        PublicWeb page = open("user-setting", 0);
        // Kind 1 with a full http URL opens WebActivity rather than another PublicWeb.
        page.handleNativeAction(action("1", "http://127.0.0.1:18080/about.html"));
        started(WebActivity.class, "Url", "http://127.0.0.1:18080/about.html");
        // Links followed inside the page are also handed to WebActivity, and returning true keeps
        // the page's own WebView from navigating.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(page.currentWebView, "http://127.0.0.1:18080/news.html"));
        started(WebActivity.class, "Url", "http://127.0.0.1:18080/news.html");
        assertFalse("the page still loads its images", page.currentWebView.getSettings().getBlockNetworkImage());

        // Kind 2 actions are a name and a JSON argument joined by #.
        page.handleNativeAction(action("2", "JsFunction#{\"Js\":\"hello()\"}"));
        assertEquals("hello()", js(page));
        page.handleNativeAction(action("2", "ShowMsg#{\"Title\":\"Note\",\"Message\":\"Saved\"}"));
        idle();
        assertEquals("Saved", page.dialogMessage.getText().toString());

        page.handleNativeAction(action("2", "ShowDialog#{\"Title\":\"?\",\"Message\":\"Delete\",\"ConfirmText\":\"Yes\",\"CancelText\":\"No\",\"ConfirmAction\":\"remove()\"}"));
        // The confirm dialog is found among the decor view's children, and pressing confirm runs
        // its ConfirmAction as script.
        popup(page, ConfirmPopupView.class).tv_confirm.performClick();
        assertEquals("remove()", js(page));

        page.handleNativeAction(action("2", "PhoneCall#{\"Phone\":\"10086\"}"));
        // PhoneCall starts an intent whose data is a tel: URI with the given number.
        assertEquals("tel:10086", shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void webActivityOpensUrlGoesBackAndQuits() {
        WebActivity relative = openWeb("about.html");
        // A relative URL is prefixed with R.string.server_url.
        assertEquals(app.getString(R.string.server_url) + "about.html", shadowOf(relative.webView).getLastLoadedUrl());
        WebActivity page = openWeb("http://127.0.0.1:18080/download.html");
        ShadowWebView web = shadowOf(page.webView);
        assertEquals("http://127.0.0.1:18080/download.html", web.getLastLoadedUrl());
        web.getWebChromeClient().onProgressChanged(page.webView, 40);
        assertEquals(40, page.progressBar.getProgress());
        web.getWebChromeClient().onProgressChanged(page.webView, 100);
        // At 100 the progress bar is reset to 0.
        assertEquals(0, page.progressBar.getProgress());

        web.setCanGoBack(true);
        page.backButton.performClick();
        page.onBackPressed();
        // While the WebView can go back, the back button and system back each go back in history,
        // for two calls in all.
        assertEquals(2, web.getGoBackInvocations());
        web.setCanGoBack(false);
        page.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(page.isFinishing());
        relative.quitButton.performClick();
        assertTrue(relative.isFinishing());
    }

    private WebActivity openWeb(String url) {
        return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("Url", url)).setup().get();
    }

    private static String read(Path data, String file) throws Exception {
        // Backend files are read as UTF-8 so they can be compared with the loaded template text.
        return new String(Files.readAllBytes(data.resolve(file)), "UTF-8");
    }
}
