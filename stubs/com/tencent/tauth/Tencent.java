// Stands in for the QQ Connect SDK's Tencent entry point (not served): a login asks the QQ app, when there is one, for an answer on 11101; sign-in itself is not rebuilt.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    static final int REQUEST_LOGIN = 11101;
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (appId == null || appId.isEmpty()) {
            listener.onError(new UiError(-1, "appId is empty", null));
            return -1;
        }
        Intent ask = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra("appid", appId).putExtra("scope", scope);
        // Without the QQ app this stub just cancels, whereas the real SDK falls back to a web
        // login page.
        if (activity.getPackageManager().resolveActivity(ask, 0) == null) {
            listener.onCancel();
            return 0;
        }
        activity.startActivityForResult(ask, REQUEST_LOGIN);
        return 0;
    }

    /** The login answer comes back with request code 11101; its JSON is in the "response" extra. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), response));
        }
        return true;
    }
}
