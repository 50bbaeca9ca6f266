/*
 * Reports brightness on a 0 to 255 scale, preferring the window's own override.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/**
 * 屏幕亮度（0~255）
 */
public abstract class ScreenUtils {

    public static int getMaxBrightness(Context context) {
        return 255;
    }

    /** 当前窗口设过亮度时取窗口亮度，否则取系统亮度 */
    public static int getCurrentBrightness(Context context) {
        if (context instanceof Activity) {
            float window = ((Activity) context).getWindow().getAttributes().screenBrightness;
            // A negative value means the window has no override. Example: 0.5 gives round(127.5) =
            // 128.
            if (window >= 0) {
                return Math.round(window * 255);
            }
        }
        // Falls back to 255 when the system setting cannot be read.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }
}
