/*
 * Passes an activity result to the Tencent SDK, which forwards it to the given listener, and
 * returns the SDK's boolean unchanged.
 */
package unnamed;

import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * 把 QQ 登录（请求码 11101）的页面结果交给登录回调
 */
public abstract class ActivityResultHelper {

    public static boolean handle(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
}
