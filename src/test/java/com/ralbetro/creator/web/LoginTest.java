/*
 * Opens the login page against the local backend and presses its WeChat and QQ buttons, reading
 * the intents those buttons start and the toasts that follow. answer() builds WeChat's reply
 * through the SDK's own message channel and delivers it to WXEntryActivity, which must finish
 * whatever it receives. QQ's reply is fed back through the page's activity result under request
 * code 11101. Toasts posted from callbacks appear only after idle() runs the main looper.
 */
package com.ralbetro.creator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** WeChat and QQ login from the login page, and WeChat's answer to WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Drains activities started while the page sets up, so later reads see only what a click
     * starts.
     */
    private PublicWeb loginPage() {
        Intent intent = new Intent(app, PublicWeb.class).putExtra("Url", "user-login").putExtra("Jump", 0);
        PublicWeb page = Robolectric.buildActivity(PublicWeb.class, intent).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return page;
    }

    /**
     * Runs tasks posted to the main thread; toasts raised from callbacks show only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wechatButtonSendsAuthRequestToWeChat() {
        // Installing a package named com.tencent.mm makes WeChat count as present.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        loginPage().wxLoginButton.performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        Bundle extras = sent.getExtras();
        // The auth request travels as intent extras: command type 1, the snsapi_userinfo scope,
        // and a content URL carrying the app id from resources.
        assertEquals(1, extras.getInt("_wxapi_command_type"));
        assertEquals("snsapi_userinfo", extras.getString("_wxapi_sendauth_req_scope"));
        assertEquals("weixin://sendreq?appid=" + app.getString(R.string.wx_app_id), extras.getString("_mmessage_content"));
    }

    @Test
    public void wechatLoginWithoutWeChatAsksToInstallIt() {
        PublicWeb page = loginPage();
        // With this set, starting an activity that nothing resolves fails, so the click reaches
        // the branch that asks the user to install WeChat.
        shadowOf(app).checkActivities(true);
        page.wxLoginButton.performClick();
        idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    /** The answer WeChat sends back, built by the SDK's own message channel. */
    private Activity answer(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "code-1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + app.getString(R.string.wx_app_id);
        args.bundle = bundle;
        // The test needs send to return true here; the intent it started is then read back on the
        // next line.
        assertTrue(MMessageActV2.send(app, args));
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void grantedAnswerAsksWeChatApiForTheTokenAndFinishes() throws Exception {
        // On ERR_OK the entry finishes at once; the token request to WeChat's API then fails in
        // this environment, so the failure toast comes later while the success toast has already
        // been shown.
        Activity entry = answer(BaseResp.ErrCode.ERR_OK);
        assertTrue(entry.isFinishing());
        TestSupport.idleUntil(() -> "获取token失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("登录成功"));
    }

    @Test
    public void cancelledAnswerToastsAndFinishes() {
        // A cancelled answer shows the cancel toast and never the success toast.
        Activity entry = answer(BaseResp.ErrCode.ERR_USER_CANCEL);
        idle();
        assertTrue(entry.isFinishing());
        assertTrue(ShadowToast.showedToast("登陆取消"));
        assertFalse(ShadowToast.showedToast("登录成功"));
    }

    @Test
    public void entryWithoutAnAnswerStillFinishes() {
        // An intent with no WeChat answer in it still ends with the entry finishing.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void loginButtonsShowOnlyOnTheLoginPage() {
        assertEquals(View.VISIBLE, loginPage().loginLayout.getVisibility());
        // The same layout on another page id stays hidden.
        assertEquals(View.GONE, Pages.open("user-setting", 0).loginLayout.getVisibility());
    }

    @Test
    public void qqLoginWithoutQqAppIsCancelled() {
        // With no QQ app present, the click ends in the cancel toast.
        loginPage().qqLoginButton.performClick();
        idle();
        assertEquals("登陆取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqLoginAsksQqAppWithTheAppIdAndItsAnswerOn11101LogsInOrCancels() {
        // A fake QQ login activity with the login action filter lets the SDK's login intent
        // resolve.
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Login");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(qq, new IntentFilter("com.tencent.tauth.action.LOGIN"));
        PublicWeb page = loginPage();
        page.qqLoginButton.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        // The request goes out for result under code 11101 and carries the QQ app id from
        // resources.
        assertEquals(11101, asked.requestCode);
        assertEquals(app.getString(R.string.qq_app_id), asked.intent.getStringExtra("appid"));
        // An OK result whose response holds an openid and an access token leads to the success
        // toast.
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("response", "{\"openid\":\"o1\",\"access_token\":\"t1\"}"));
        idle();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        page.qqLoginButton.performClick();
        // A second round that is cancelled with no data leads to the cancel toast.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("登陆取消", ShadowToast.getTextOfLatestToast());
    }
}
