// Stand-in for XPopup's PopupAnimation: the animation a builder records (nothing animates).
package com.lxj.xpopup.enums;

public enum PopupAnimation {
    TranslateFromTop
}
