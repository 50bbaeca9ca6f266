/*
 * Handles WeChat SDK callbacks and completes a WeChat login. onCreate passes the launching intent
 * to an IWXAPI, which calls onResp. A successful auth response carries a code that getAccess_token
 * exchanges over OkHttp for an access token and openid, and requestUserInfo then fetches the
 * profile and logs its fields. Both requests are asynchronous, so the activity finishes right
 * after onResp while they continue, and their failures are reported with toasts.
 */
package com.ralbetro.creator.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbetro.creator.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import unnamed.ToastUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Builds the token URL from the wx_app_id and wx_app_secret resources and the one-time code,
     * then enqueues it so it runs off the main thread.
     */
    public final void getAccess_token(final String code)
    {
        String path="https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + getResources().getString(R.string.wx_app_id)
                + "&secret=" +  getResources().getString(R.string.wx_app_secret)
                + "&code=" + code
                + "&grant_type=authorization_code";
        // A fresh client is made per call, and both callbacks run on OkHttp's worker thread, not
        // the UI thread.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(path)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                ToastUtil.show("获取token失败");
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // A reply without openid or access_token, such as an error body, makes getString
                // throw and shows the failure toast.
                String result = response.body().string();
                JSONObject object = null;
                try {
                    object = new JSONObject(result);
                    String openId = object.getString("openid").trim();
                    String accessToken = object.getString("access_token").trim();
                    AnalyticsTracker.log("accessToken: received");
                    AnalyticsTracker.log("openid:" + openId);
                    // The profile request is chained only after both values have parsed.
                    requestUserInfo(accessToken,openId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("获取token失败");
                }
            }

        });
    }


    /**
     * Fetches the profile for the token and openid; the parsed fields are only logged.
     */
    public final void requestUserInfo (String accessToken, final String openId) {
        //https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID
        String path="https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken
                + "&openid=" + openId;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(path)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                ToastUtil.show("获取个人信息失败");
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                AnalyticsTracker.log("全部数据: " + response);
                String result = response.body().string();
                JSONObject object = null;
                try {
                    object = new JSONObject(result);
                    String nickname = object.getString("nickname");// 昵称
                    // sex is parsed from its string form, so both a JSON number and a numeric
                    // string work.
                    int sex = Integer.parseInt(object.get("sex").toString());
                    String headimgurl = object.getString("headimgurl");// 头像
                    String access_openid = object.getString("openid");
                    AnalyticsTracker.log("用户基本信息:");
                    AnalyticsTracker.log("nickname:" + nickname);
                    AnalyticsTracker.log("sex:       " + sex);
                    AnalyticsTracker.log("headimgurl:" + headimgurl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("登陆错误,请重新再试");
                }
            }

        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last argument, false, turns off the SDK's signature check.
        IWXAPI api = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wx_app_id),false);
        // handleIntent returns false for an intent that is not a WeChat callback, and the activity
        // closes at once. Otherwise the SDK calls onReq or onResp.
        if (!api.handleIntent(getIntent(),this)) finish();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only auth responses are handled; other types go straight to finish.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            String info = "";
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:// 表示用户同意
                    info = "登录成功";
                    // The cast holds because the type was checked as COMMAND_SENDAUTH.
                    String code = ((SendAuth.Resp)resp).code;
                    getAccess_token(code);
                    break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:// 表示用户取消
                    info = "用户取消";
                    ToastUtil.show("登陆取消");
                    break;

                case BaseResp.ErrCode.ERR_AUTH_DENIED:// 表示用户拒绝授权
                    info = "用户拒绝授权";
                    ToastUtil.show("用户拒绝授权");
                    break;

                default:
                    info = "失败";
                    ToastUtil.show("登陆失败");
                    break;
            }
            // Cancel, denial and failure therefore show two toasts, while success shows only
            // "登录成功" before the token exchange reports its own result.
            ToastUtil.show(info);
        }
        // Finishes for every response, and this does not cancel the enqueued requests.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
