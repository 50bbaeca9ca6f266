/*
 * Robolectric tests that create real activities, push each one onto FallbackHandler's shared
 * static list, call finishTop or finishAllWithWarning, and then check each page's isFinishing.
 * clear() empties that static list after every test, so pages never carry over into the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The stack of open pages that Back, GoBack#n and the low-memory bail-out close from the top. */
@RunWith(RobolectricTestRunner.class)
public class FallbackHandlerTest {

    private static Activity[] open(int count) {
        Activity[] pages = new Activity[count];
        for (int i = 0; i < count; i++) {
            pages[i] = Robolectric.buildActivity(Activity.class).setup().get();
            FallbackHandler.push(pages[i]);
        }
        return pages;
    }

    @After
    public void clear() {
        FallbackHandler.activities.clear();
    }

    @Test
    public void finishTopClosesOnlyTheTopPages() {
        Activity[] pages = open(4);
        // With four pages, finishTop(2) finishes pages[3] and pages[2] and leaves pages[1] and
        // pages[0] open.
        FallbackHandler.finishTop(2);
        assertFalse(pages[1].isFinishing());
        assertTrue(pages[2].isFinishing());
        assertTrue(pages[3].isFinishing());
    }

    @Test
    public void bailOutKeepsTheRootAndWarns() {
        Activity[] pages = open(3);
        // Popping the top page first shows that the bail-out closes only pages still on the stack.
        // pages[2] stays open, pages[0] is kept as the root, and only pages[1] finishes.
        FallbackHandler.pop(pages[2]);
        FallbackHandler.finishAllWithWarning();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pages[0].isFinishing());
        assertTrue(pages[1].isFinishing());
        assertFalse(pages[2].isFinishing());
        assertEquals("手机运行内存不足，请重新登陆", ShadowToast.getTextOfLatestToast());
    }
}
