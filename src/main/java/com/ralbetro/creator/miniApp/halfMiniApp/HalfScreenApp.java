/*
 * Bottom popup from the XPopup library whose content is the popup_main layout; webView is looked
 * up in onCreate, so it stays null until the popup is created.
 */
package com.ralbetro.creator.miniApp.halfMiniApp;

import android.content.Context;
import android.webkit.WebView;

import com.ralbetro.creator.R;
import com.lxj.xpopup.core.BottomPopupView;

public class HalfScreenApp extends BottomPopupView {
    public WebView webView;

    @Override
    public int getImplLayoutId() {
        return R.layout.popup_main;
    }
@Override
    public void onCreate(){
        super.onCreate();
        webView=findViewById(R.id.wv_pop);
    }

    public HalfScreenApp(Context context) {
        super(context);
    }
}
