/*
 * Prefixes each event name with a fixed tag and forwards info and error messages to Android's Log.
 * Debug messages are accepted but never written.
 */
package unnamed;

import android.util.Log;

public abstract class SecurityLog {

    private static final String TAG = "SecurityComp10105306: ";

    public static String tag(String event) {
        return TAG + event;
    }

    public static void logInfo(String event, String info) {
        Log.i(tag(event), info);
    }

    public static void logDebug(String event, String info) {
        // 调试日志不输出
    }

    public static void logError(String event, String info) {
        Log.e(tag(event), info);
    }

}
