/*
 * Requests the page navigation configuration for this app's kind, read from string resources, and
 * passes stateCode, request type and data to the callback, dropping msg.
 */
package unnamed;

import android.content.Context;

import com.ralbetro.creator.R;

/**
 * 页面跳转配置请求（GotoPages）
 */
public class PagesRequest extends ConfigRequest {

    public interface PagesCallback {
        void onResult(String stateCode, String requestType, String data);
    }

    public PagesRequest(Context context, String serverUrl) {
        super(context, serverUrl);
    }

    public void request(final PagesCallback callback) {
        send("GotoPages", params("AppKind", context.getString(R.string.app_kind)), "AppKind,apptype,version",
                (code, type, msg, data) -> callback.onResult(code, type, data));
    }
}
