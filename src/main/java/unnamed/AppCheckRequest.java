/*
 * Calls the SystemSet path with the app kind, passing "AppKind,apptype,version" as the fields to
 * sign, and hands back the state code, request type and data but not msg.
 */
package unnamed;

import android.content.Context;

/**
 * 应用状态检查：取回 SystemSet（含 AppStatus、更新提示与 PageSDK 列表）
 */
public class AppCheckRequest extends ConfigRequest {
    private final String appKind;

    public interface AppCheckCallback {
        void onResult(String stateCode, String requestType, String data);
    }

    public AppCheckRequest(Context context, String serverUrl, String appStore, String appKind) {
        super(context, serverUrl);
        this.appKind = appKind;
    }

    public void request(final AppCheckCallback callback) {
        send("SystemSet", params("AppKind", appKind), "AppKind,apptype,version",
                (code, type, msg, data) -> callback.onResult(code, type, data));
    }
}
