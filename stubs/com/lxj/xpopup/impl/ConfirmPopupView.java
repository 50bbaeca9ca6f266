// Stand-in for XPopup's ConfirmPopupView: a title, a content and cancel/confirm views, built in code.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {
    public final TextView tv_title;
    public final TextView tv_content;
    public final TextView tv_cancel;
    public final TextView tv_confirm;

    /**
     * The views are built in code with plain padding instead of inflated from XPopup's confirm
     * layout, so their look differs from the library's popup.
     */
    public ConfirmPopupView(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        LinearLayout buttons = new LinearLayout(context);
        tv_title = text(layout);
        tv_content = text(layout);
        layout.addView(buttons);
        tv_cancel = text(buttons);
        tv_confirm = text(buttons);
        ((ViewGroup) getChildAt(0)).addView(layout);
    }

    public ConfirmPopupView setListener(OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        tv_confirm.setOnClickListener(v -> {
            if (confirmListener != null) confirmListener.onConfirm();
            dismiss();
        });
        tv_cancel.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onCancel();
            dismiss();
        });
        return this;
    }

    private static TextView text(LinearLayout parent) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(30, 20, 30, 20);
        parent.addView(view);
        return view;
    }
}
