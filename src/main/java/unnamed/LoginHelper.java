/*
 * Starts a WeChat or QQ login. The WeChat request asks for the snsapi_userinfo scope and shows a
 * toast if sending fails. QQ results go to LoginCallback, which only logs them and shows toasts.
 */
package unnamed;

import android.app.Activity;

import com.ralbetro.creator.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 第三方登录：微信授权结果回到 wxapi.WXEntryActivity，QQ 结果以请求码 11101 回到页面后交给 LoginCallback
 */
public abstract class LoginHelper {

    public static void wechatLogin(Activity activity) {
        String appId = activity.getString(R.string.wx_app_id);
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, false);
        api.registerApp(appId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current time in milliseconds and comes back unchanged with the
        // authorization response.
        req.state = String.valueOf(System.currentTimeMillis());
        // A false return from sendReq is treated as WeChat not being installed.
        if (!api.sendReq(req)) {
            ToastUtil.show("请先安装微信");
        }
    }

    public static void qqLogin(Activity activity) {
        // The result only reaches LoginCallback if the activity forwards onActivityResult, for
        // example through ActivityResultHelper.
        Tencent.createInstance(activity.getString(R.string.qq_app_id), activity).login(activity, "all", new LoginCallback(activity));
    }

    public static class LoginCallback implements IUiListener {

        public LoginCallback(Activity activity) {
        }

        @Override
        public void onComplete(Object response) {
            AnalyticsTracker.log("QQ登录: " + response);
            ToastUtil.show("登录成功");
        }

        @Override
        public void onError(UiError error) {
            AnalyticsTracker.log("QQ登录失败: " + error.errorCode + " " + error.errorMessage + " " + error.errorDetail);
            ToastUtil.show("登陆失败");
        }

        @Override
        public void onCancel() {
            ToastUtil.show("登陆取消");
        }
    }
}
