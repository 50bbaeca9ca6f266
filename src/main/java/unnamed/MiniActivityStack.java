/*
 * Keeps a static, app-wide list of open mini-program activities in opening order, and closes pages
 * from the top, but only those of the same class as the newest entry. Each activity has to be
 * passed to add and remove; finish does not take an entry out of the list.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 小程序的页面栈（全屏、半屏页面都登记，先打开的在前）；各操作只关最上面页面那一类的页面
 */
public abstract class MiniActivityStack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        back(Integer.MAX_VALUE);
    }

    /** 只留下第一个页面 */
    public static void backToRoot() {
        // On an empty list this becomes back(-1), which finishes nothing.
        back(pages().size() - 1);
    }

    /** 关闭最上面的 count 个页面 */
    public static void back(int count) {
        List<Activity> pages = pages();
        for (int i = pages.size() - 1; i >= 0 && count > 0; i--, count--) {
            pages.get(i).finish();
        }
    }

    /**
     * Example: the list [A1, B1, A2] with A2 newest gives [A1, A2], skipping B1.
     */
    private static List<Activity> pages() {
        List<Activity> pages = new ArrayList<>();
        if (!activities.isEmpty()) {
            Class<?> kind = activities.get(activities.size() - 1).getClass();
            for (Activity activity : activities) {
                if (activity.getClass() == kind) {
                    pages.add(activity);
                }
            }
        }
        return pages;
    }
}
