// Stand-in for XPopup's XPopupCallback (only named by a field type, so it has no members).
package com.lxj.xpopup.interfaces;

public interface XPopupCallback {
}
