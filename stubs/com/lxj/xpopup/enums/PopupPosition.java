// Stand-in for XPopup's PopupPosition (only named by a field type, so it has no constants).
package com.lxj.xpopup.enums;

public enum PopupPosition {
}
