// Stand-in for XPopup's PopupAnimator: the type getPopupAnimator() returns (nothing animates).
package com.lxj.xpopup.animator;

public abstract class PopupAnimator {
}
