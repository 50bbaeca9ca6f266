// Stand-in for XPopup's PopupInfo: the options XPopup.Builder records for a popup.
package com.lxj.xpopup.core;

import com.lxj.xpopup.enums.PopupAnimation;

public class PopupInfo {
    public Boolean isDismissOnBackPressed = true;
    public Boolean isDismissOnTouchOutside = true;
    public Boolean hasShadowBg = true;
    public int shadowBgColor = 0x7F000000;
    public Boolean enableDrag = true;
    public boolean isDestroyOnDismiss;
    public int animationDuration;
    public float borderRadius;
    public PopupAnimation popupAnimation;
}
