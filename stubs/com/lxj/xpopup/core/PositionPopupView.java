// Stand-in for XPopup's PositionPopupView: a popup whose content sits at the top.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

public class PositionPopupView extends BasePopupView {
    public PositionPopupView(Context context) {
        super(context, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }
}
