/*
 * Keeps a static list of registered activities so that clearStack can finish them all at once.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏小程序的页面栈
 */
public abstract class AppNavigator {
    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }

    /** 关闭全部小程序页面（切换到另一个小程序时） */
    public static void clearStack() {
        // Iterates over a copy so the list can change during the loop, for example through
        // unregister.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
