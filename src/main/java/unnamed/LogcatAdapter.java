/*
 * Writes each line to logcat under a combined tag.
 */
package unnamed;

import android.util.Log;

/**
 * 把日志写到 logcat；子类可用 isLoggable 过滤
 */
public class LogcatAdapter {
    private final LogFormatStrategy strategy;

    public LogcatAdapter(LogFormatStrategy strategy) {
        this.strategy = strategy;
    }

    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    public void log(int priority, String tag, String message) {
        // A tracker tag follows the base after a hyphen, so base "App" and tag "BuriedPoint" give
        // "App-BuriedPoint"; a null tag uses the base alone.
        String fullTag = tag == null ? strategy.tag : strategy.tag + "-" + tag;
        if (isLoggable(priority, fullTag)) {
            Log.println(priority, fullTag, message);
        }
    }
}
