/*
 * Logging front end. The static log, logDetail and track methods emit DEBUG, VERBOSE and INFO
 * lines with no tag, and a tracker from getTracker sends INFO lines under its own tag. Every line
 * goes to each adapter added through addAdapter, in the order they were added; with no adapters
 * nothing is output.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志门面：每行日志交给已添加的适配器输出
 */
public final class AnalyticsTracker {
    private static final List<LogcatAdapter> adapters = new ArrayList<>();
    private final String tag;

    private AnalyticsTracker(String tag) {
        this.tag = tag;
    }

    public static void addAdapter(LogcatAdapter adapter) {
        adapters.add(adapter);
    }

    public static void log(String message) {
        print(Log.DEBUG, null, message);
    }

    public static void logDetail(String message) {
        print(Log.VERBOSE, null, message);
    }

    public static void track(String message) {
        print(Log.INFO, null, message);
    }

    /** 按标签记录，如 getTracker("BuriedPoint").send(data) */
    public static AnalyticsTracker getTracker(String tag) {
        return new AnalyticsTracker(tag);
    }

    public void send(String message) {
        print(Log.INFO, tag, message);
    }

    private static void print(int priority, String tag, String message) {
        for (LogcatAdapter adapter : adapters) {
            // String.valueOf turns a null message into "null".
            adapter.log(priority, tag, String.valueOf(message));
        }
    }
}
