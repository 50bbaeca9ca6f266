/*
 * Shows short toasts from any thread by posting to the main looper, using the application context
 * stored by init.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 吐司工具：可在任意线程调用，提示总在主线程显示
 */
public abstract class ToastUtil {
    /**
     * Set by init, which has to run before show is first called.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
