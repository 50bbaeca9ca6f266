/*
 * Keeps a static, app-wide list of activities in push order, treating index 0 as the root, and
 * finishes slices of it from the top down. push appends and pop removes. The finish methods only
 * call finish() on entries that are not already finishing and never remove them, so an entry stays
 * listed until pop.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public abstract class FallbackHandler {
    public static List activities = new ArrayList();

    public static void finishAllExceptRoot(){
        // Walks from the top down to index 1 and leaves index 0 running; with 4 entries it
        // finishes indices 3, 2 and 1.
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!((Activity) activities.get(i)).isFinishing()) {
                ((Activity) activities.get(i)).finish();
            }
        }
    }
    public static void finishTop(int n){
        // Finishes the n topmost entries, moving one index lower on each pass, so n must not
        // exceed the list size.
        int i = activities.size() - 1;
        for(int j = 0;j<n;j++){
            if (!((Activity) activities.get(i)).isFinishing()) {
                ((Activity) activities.get(i)).finish();
            }
            i--;
        }
    }
    /**
     * Does the same sweep as finishAllExceptRoot, then shows a toast asking the user to log in
     * again because memory is low; get(0) needs the list to hold at least one entry.
     */
    public static void finishAllWithWarning(){
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!((Activity) activities.get(i)).isFinishing()) {
                ((Activity) activities.get(i)).finish();
            }
        }
        ((Activity) activities.get(0)).getApplication();
        ToastUtil.show("手机运行内存不足，请重新登陆");
    }
    public static void finishAboveSecond(){
        // Stops at index 2, so both index 0 and index 1 stay open.
        for (int i = activities.size() - 1; i > 1; i--) {
            if (!((Activity) activities.get(i)).isFinishing()) {
                ((Activity) activities.get(i)).finish();
            }
        }
    }
    public static void push(Activity activity) {
        activities.add(activity);
    }
    public static void pop(Activity activity) {
        activities.remove(activity);
    }
}
