// Stand-in for XPopup's LoadingPopupView: a progress spinner and a title, built in code.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;

public class LoadingPopupView extends CenterPopupView {
    private final TextView title;

    /**
     * The spinner and title are built in code here rather than inflated from XPopup's loading
     * layout.
     */
    public LoadingPopupView(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(new ProgressBar(context));
        title = new TextView(context);
        layout.addView(title);
        ((ViewGroup) getChildAt(0)).addView(layout);
    }

    public LoadingPopupView setTitle(CharSequence title) {
        this.title.setText(title);
        return this;
    }
}
