// Stand-in for XPopup's BasePopupView: a full-window view added over the activity, holding the popup's content.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.animator.PopupAnimator;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo;
    private final FrameLayout content;
    private boolean created;
    private boolean shown;

    BasePopupView(Context context, int gravity) {
        super(context);
        content = new FrameLayout(context);
        content.setClickable(true);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        setOnClickListener(v -> {
            if (popupInfo.isDismissOnTouchOutside) dismiss();
        });
        setFocusableInTouchMode(true);
        setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.isDismissOnBackPressed) dismiss();
            return true;
        });
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    protected int getPopupWidth() {
        return 0;
    }

    protected int getPopupHeight() {
        return 0;
    }

    protected int getMaxWidth() {
        return 0;
    }

    protected int getMaxHeight() {
        return 0;
    }

    protected PopupAnimator getPopupAnimator() {
        return null;
    }

    /**
     * Attaches on the next main-loop turn with no animation, unlike XPopup, which animates the
     * popup in.
     */
    public BasePopupView show() {
        shown = true;
        new Handler(Looper.getMainLooper()).post(this::attach);
        return this;
    }

    public void dismiss() {
        shown = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        });
    }

    public void smartDismiss() {
        dismiss();
    }

    public boolean isShow() {
        return shown;
    }

    private void attach() {
        if (getParent() != null) return;
        if (!created) {
            created = true;
            if (getImplLayoutId() > 0) LayoutInflater.from(getContext()).inflate(getImplLayoutId(), content, true);
            onCreate();
            LayoutParams params = (LayoutParams) content.getLayoutParams();
            params.width = size(getPopupWidth(), getMaxWidth());
            params.height = size(getPopupHeight(), getMaxHeight());
        }
        setBackgroundColor(popupInfo.hasShadowBg ? popupInfo.shadowBgColor : Color.TRANSPARENT);
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        requestFocus();
    }

    private static int size(int size, int max) {
        if (size <= 0) return LayoutParams.WRAP_CONTENT;
        return max > 0 ? Math.min(size, max) : size;
    }
}
