/*
 * A bottom popup from the XPopup library that adds nothing beyond BottomPopupView's constructor.
 */
package com.ralbetro.creator.tool;

import android.content.Context;

import com.lxj.xpopup.core.BottomPopupView;

public class MiniAppBottomSheet extends BottomPopupView {
    public MiniAppBottomSheet(Context context) {
        super(context);
    }
}
