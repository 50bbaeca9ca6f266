/*
 * Bridge for the privacy page. agree stores IsLookProtocal = "1" in the userdata store and
 * continues startup; refuse finishes the activity.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.WaitActivity;
import com.ralbetro.creator.tool.AppUtils;

/**
 * 隐私协议页面的 "Func"：同意后记下已阅读并继续启动，不同意则退出
 */
public class JsInterface {
    private final WaitActivity activity;

    public JsInterface(WaitActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void agree() {
        AppUtils.putMmkvValue(activity, activity.getString(R.string.userdata), "IsLookProtocal", "1");
        // JavascriptInterface methods run on a WebView background thread, so the activity callback
        // is moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onProtocolAccepted();
            }
        });
    }

    @JavascriptInterface
    public void refuse() {
        activity.finish();
    }
}
