// Stand-in for XPopup's OnConfirmListener: called when a confirm popup's confirm view is clicked.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
