/*
 * Fetches the current user's configuration. It reads userId from the key-value store named
 * userStore, sends it with the app kind under the request name from string resources, and passes
 * the result on with msg moved to the last argument.
 */
package unnamed;

import android.content.Context;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;

/**
 * 用户配置请求：取回当前用户的底部 Tab 列表，msg 带 greyStyle
 */
public class UserConfigRequest extends ConfigRequest {
    /**
     * Name of the store that holds userId.
     */
    private final String userStore;
    private final String appKind;

    public interface UserConfigCallback {
        void onResult(String stateCode, String requestType, String data, String msg);
    }

    public UserConfigRequest(Context context, String serverUrl, String userStore, String appKind) {
        super(context, serverUrl);
        this.userStore = userStore;
        this.appKind = appKind;
    }

    public void request(final UserConfigCallback callback) {
        String userId = (String) AppUtils.getMmkvValue(context, userStore, "userId", AppUtils.StorageType.String);
        send(context.getString(R.string.request_infolist), params("UserId", userId, "AppKind", appKind), "UserId,AppKind,apptype,version",
                (code, type, msg, data) -> callback.onResult(code, type, data, msg));
    }
}
