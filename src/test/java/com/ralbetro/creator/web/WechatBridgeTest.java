/*
 * Robolectric tests of what the page bridge Func and the mini app bridge send to WeChat and to
 * other apps. setUp makes WeChat look installed by adding its package and a content provider under
 * the SDK's authority, then opens a user-setting page and keeps its Func. Shares are checked
 * through the extras of the next started activity, read by sentToWeChat. Mini program and customer
 * service requests are checked as provider queries collected in the static queries list.
 */
package com.ralbetro.creator.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.MiniAppMainActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MiniAppBridge;
import unnamed.WebJsBridge;

/** What pages and mini apps hand to WeChat (installed here as a package with its SDK provider) and to other apps. */
@RunWith(RobolectricTestRunner.class)
public class WechatBridgeTest {
    /**
     * A small PNG as a base64 data URL, used as share input.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    /**
     * Static because Robolectric creates the provider instance, so tests read what it recorded
     * from here.
     */
    static final List<String> queries = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private WebJsBridge func;

    /** WeChat's SDK provider: records what the app asks of it. */
    public static class WeChatProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query is recorded as the URI's last path segment followed by its selection
            // args, as in launchWXMiniprogram[...].
            queries.add(uri.getLastPathSegment() + Arrays.toString(args));
            // No cursor is returned to the caller.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registers a package under WeChat's name so that the package manager reports it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // Cleared before each test because the static list outlives a single test.
        queries.clear();
        // Registered under the authority that the WeChat SDK queries, so those calls land in
        // WeChatProvider.query.
        Robolectric.buildContentProvider(WeChatProvider.class).create("com.tencent.mm.sdk.comm.provider");
        Intent intent = new Intent(app, PublicWeb.class).putExtra("Url", "user-setting").putExtra("Jump", 0);
        PublicWeb page = Robolectric.buildActivity(PublicWeb.class, intent).setup().get();
        func = (WebJsBridge) shadowOf(page.currentWebView).getJavascriptInterface("Func");
        // Drains the activities started while the page opened, so sentToWeChat sees only what the
        // test itself triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private Bundle sentToWeChat() {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // Every message sent in these tests must carry command type 2.
        assertEquals(2, sent.getIntExtra("_wxapi_command_type", 0));
        return sent.getExtras();
    }

    @Test
    public void pageSharesBase64ImageToTimeline() {
        func.Base64ImageShareWechatTimeline(PNG);
        Bundle message = sentToWeChat();
        // Timeline shares use scene 1; chat shares in the other tests use scene 0.
        assertEquals(1, message.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(message.getByteArray("_wximageobject_imageData").length > 0);
    }

    @Test
    public void pageSharesImageAddressToChat() throws Exception {
        // The bytes after the comma in the data URL are what the local server returns.
        byte[] image = Base64.decode(PNG.substring(PNG.indexOf(',') + 1), Base64.DEFAULT);
        // Port 0 binds a free port, which is read back to build the share URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/share.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        func.ShareAppMessageImage("http://127.0.0.1:" + server.getAddress().getPort() + "/share.png");
        // The server stops right after the call, so the image must already be downloaded and sent
        // when ShareAppMessageImage returns.
        server.stop(0);
        Bundle message = sentToWeChat();
        assertEquals(0, message.getInt("_wxapi_sendmessagetowx_req_scene"));
        // The exact bytes the server sent must reach WeChat.
        assertArrayEquals(image, message.getByteArray("_wximageobject_imageData"));
    }

    @Test
    public void miniAppSharesBase64ImageToChat() throws Exception {
        // Session state is static, so it is cleared before the mini app opens.
        MainApplication.SessionState.sessionCount = 0;
        MainApplication.SessionState.sessionMap.clear();
        func.JumpMiniApp("{\"MiniAppId\":\"demo\"}");
        Robolectric.buildActivity(MiniAppMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The mini app's index WebView appears in sessionMap asynchronously, so the test waits for
        // it before using its Func.
        TestSupport.idleUntil(() -> MainApplication.SessionState.sessionMap.get("index") != null);
        WebView web = (WebView) MainApplication.SessionState.sessionMap.get("index");
        ((MiniAppBridge) shadowOf(web).getJavascriptInterface("Func")).MiniAppBase64ImageShareWechatSession(PNG);
        Bundle message = sentToWeChat();
        assertEquals(0, message.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void openWechatMiniProgramAsksWeChatForIt() {
        func.OpenWechatMiniProgram("gh_0001", "pages/index?id=7");
        // Expects exactly one query, whose args are the app id, the mini program id and the path,
        // then 0 and an empty arg.
        assertEquals(Arrays.asList("launchWXMiniprogram[" + app.getString(R.string.wx_app_id) + ", gh_0001, pages/index?id=7, 0, ]"), queries);
    }

    @Test
    public void onlineServiceAsksWeChatForTheServiceChat() {
        func.OnlineService();
        assertEquals(1, queries.size());
        // The single query names openCustomerServiceChat and carries the corp id and the service
        // URL from resources.
        assertTrue(queries.get(0).startsWith("openCustomerServiceChat"));
        assertTrue(queries.get(0).contains(app.getString(R.string.wx_corp_id)));
        assertTrue(queries.get(0).contains(app.getString(R.string.wx_service_url)));
    }

    @Test
    public void openOtherAppLaunchesTheInstalledApp() throws Exception {
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        // A MAIN/LAUNCHER filter lets the package manager find a launcher activity for the other
        // package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        func.OpenOtherApp("com.example.other");
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
