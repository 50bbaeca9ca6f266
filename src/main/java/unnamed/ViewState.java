/*
 * Mutable bag of popup and view state held in public fields, many of them given defaults by the
 * constructor. getBounds turns the anchor view's window position and measured size into a Rect.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.interfaces.XPopupCallback;

import java.util.ArrayList;

public class ViewState {
    public int index;
    public boolean animated;
    public Boolean visible;
    public Boolean active;
    public Boolean confirmed;
    public Boolean checked;
    public int minHeight;
    public int minWidth;
    public boolean hidden;
    public boolean pending;
    public boolean closing;
    public PopupAnimation popupAnimation;
    public float scale;
    public androidx.lifecycle.Lifecycle lifecycle;
    public Boolean focusable;
    public Boolean enabled;
    public Boolean dragEnabled;
    public Boolean clickable;
    public View anchorView;
    public boolean dirty;
    public int startY;
    public boolean cancelable;
    public XPopupCallback listener;
    public boolean measured;
    public ArrayList items;
    public int endY;
    public int gravity;
    public boolean ready;
    public int offset;
    public Boolean selected;
    public int touchX;
    public Boolean loading;
    public int touchY;
    public boolean sticky;

    public PopupPosition popupPosition;

    public int endX;



    public boolean scrollable;
    public PointF pivot;
    public Boolean expanded;
    public int startX;
    public int maxWidth;
    public  boolean flipped;
    public  boolean locked;
    public  boolean reversed;

    /**
     * The boxed Boolean fields set here start non-null, while unlisted fields such as startX,
     * endY, touchX, lifecycle and items keep the Java defaults of 0 or null; scale starts at 15
     * and index at -1.
     */
    public ViewState() {
        visible = true;
        enabled = true;
        focusable = true;
        clickable = true;
        selected = false;
        anchorView = null;
        popupAnimation = null;
        listener = null;
        pivot = null;
        scale = 15f;
        expanded = false;
        dragEnabled = true;
        popupPosition = null;
        loading = false;
        checked = true;
        active = true;
        minWidth = 0;
        minHeight = 0;
        maxWidth = 0;
        cancelable = true;
        sticky = false;
        animated = true;
        scrollable = true;
        hidden = false;
        locked = false;
        pending = false;
        measured = false;
        dirty = false;
        ready = false;
        closing = false;
        reversed = false;
        flipped = false;
        gravity = 0;
        index = -1;
        offset = 0;
        confirmed = false;
    }


    /**
     * Needs anchorView to be set and measured, and it starts null. An anchor at window position
     * (10, 40) measured 100 by 50 gives Rect(10, 40, 110, 90).
     */
    public Rect getBounds() {
        int[] pos = new int[2];
        anchorView.getLocationInWindow(pos);
        return new Rect(pos[0], pos[1], pos[0] + anchorView.getMeasuredWidth(), pos[1] + anchorView.getMeasuredHeight());
    }




}
