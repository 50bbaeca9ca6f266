/*
 * Drives the launched app under Robolectric and prints what each screen shows. start runs a loop
 * of simulated seconds, and every tick calls finishLoads so WebView clients hear of new loads. At
 * the end of each second it either follows an activity the app started in its own package or hands
 * the next queued call to act, which searches the view tree for a view that can carry it out. A
 * pending activity start wins over a call. The static loaded map carries state across ticks and
 * activities, and print runs before every switch and action and once at the end.
 */
package com.ralbetro.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command (see README): launches the manifest's launcher with the real Application under Robolectric,
 * lets the main looper run for a while (following the activities the app starts) and prints each screen.
 * -Dcalls="agree;tap 确认;tap image" acts on the screen in turn: "tap <text>" clicks the view showing that text
 * (or the clickable view with that id),
 * "<method> [argument]" calls that method of the page's "Func" object as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Last load seen per WebView, compared by reference in finishLoads so each recorded load fires
     * onPageFinished once; entries are kept for the whole run.
     */
    private static final Map<View, Object> loaded = new HashMap<>();

    /**
     * Runs for -Dseconds simulated seconds, 12 by default; each second is ten ticks of 50 ms real
     * sleep plus 100 ms of looper time, so 12 seconds advance the looper 12 s while sleeping about
     * 6 s of wall time.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(intent);
        // Splitting the empty default yields a single "" entry, which the next line removes so an
        // unset property leaves the queue empty.
        Deque<String> calls = new ArrayDeque<>(Arrays.asList(System.getProperty("calls", "").split(";")));
        calls.remove("");
        for (int second = 0; second < Integer.getInteger("seconds", 12); second++) {
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                finishLoads(screen.getWindow().getDecorView());
            }
            // getNextStartedActivity consumes the intent, so each start is seen once; starts
            // outside the app's package are dropped and the current screen stays.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                print(screen);
                screen = launch(next);
            } else if (!calls.isEmpty() && act(screen.getWindow().getDecorView(), calls.peek())) {
                // Reached only when act succeeded; a call it cannot carry out stays at the head
                // and is retried after the next second, and at most one call runs per second.
                print(screen);
                System.out.println("== " + calls.pop());
            }
        }
        print(screen);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; setup takes the built activity through
        // create, start and resume and makes it visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== start " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A real WebView tells its client when a page has loaded; Robolectric's does not, so this does. */
    private static void finishLoads(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            Object load = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadedUrl();
            // put returns the previous entry, and the client is told only when that entry is not
            // the same object as the current load; with no client set, the load is still recorded,
            // so a client set later is not told of it.
            if (load != null && loaded.put(view, load) != load && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageFinished((WebView) view, ((WebView) view).getUrl());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Depth-first search from the decor view; an invisible view hides its whole subtree, and the
     * first view that handles the call ends the search with true.
     */
    private static boolean act(View view, String call) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Limit 2 keeps everything after the first space as one argument, so "tap a b" looks for
        // the text "a b"; a call has at most one argument.
        String[] parts = call.split(" ", 2);
        // The text must match exactly; if the TextView itself handles no click, its parent is
        // clicked and its answer returned.
        if (parts[0].equals("tap") && view instanceof TextView && ((TextView) view).getText().toString().equals(parts[1])) {
            return view.performClick() || ((View) view.getParent()).performClick();
        }
        // Otherwise the argument is read as an id name in the app's package; getIdentifier gives 0
        // for an unknown name.
        if (parts[0].equals("tap") && view.hasOnClickListeners() && view.getId() == view.getResources().getIdentifier(parts[1], "id", view.getContext().getPackageName())) {
            return view.performClick();
        }
        Object func = view instanceof WebView ? shadowOf((WebView) view).getJavascriptInterface("Func") : null;
        for (Method method : func == null ? new Method[0] : func.getClass().getMethods()) {
            // The parameter count must equal the argument count, 0 or 1, and the argument goes in
            // as a String; the first match in getMethods order is used.
            if (method.getName().equals(parts[0]) && method.getParameterCount() == parts.length - 1) {
                // A page's script reaches its JavaScript interface off the main thread, so the
                // call gets its own thread; join waits for it, and whatever it posts runs on the
                // following ticks.
                Thread bridge = new Thread(() -> {
                    try {
                        method.invoke(func, (Object[]) Arrays.copyOfRange(parts, 1, parts.length));
                    } catch (ReflectiveOperationException e) {
                        // This ends only the bridge thread; act still returns true and the call is
                        // popped.
                        throw new IllegalStateException(e);
                    }
                });
                bridge.start();
                bridge.join();
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (act(((ViewGroup) view).getChildAt(i), call)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(Activity activity) {
        System.out.println("== screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Prints visible WebViews and non-empty TextViews, buttons included, in tree order at one
     * fixed indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
            System.out.println(indent + "web page: " + (data != null ? data.baseUrl + " " + summary(data.data) : web.getLastLoadedUrl()));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String summary(String html) {
        // (?s) applies to every alternative, so multi-line script and style blocks go whole;
        // "<p>Hi <b>there</b></p>" becomes " Hi  there  " and then "Hi there", and null gives "".
        String text = html == null ? "" : html.replaceAll("(?s)<script.*?</script>|<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        // Keeps the first 120 characters and appends "...", so a 200-character text prints as 123.
        return text.length() > 120 ? text.substring(0, 120) + "..." : text;
    }
}
