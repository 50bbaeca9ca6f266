// Stands in for BGABadgeView's badge host interface (not served).
package cn.bingoogolapple.badgeview;

import android.view.MotionEvent;

public interface BGABadgeable {
    boolean callSuperOnTouchEvent(MotionEvent event);
}
