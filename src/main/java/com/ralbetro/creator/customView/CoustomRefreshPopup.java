/*
 * Centered popup with one refresh button that reloads a WebView held in a shared page map and then
 * closes itself.
 */
package com.ralbetro.creator.customView;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.lxj.xpopup.core.CenterPopupView;

import java.util.Objects;

/**
 * 页面请求失败刷新弹出框
 */
public class CoustomRefreshPopup extends CenterPopupView {
    public Button refreshButton;
    public String url;

    public CoustomRefreshPopup(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public int getImplLayoutId() {
        return R.layout.popup_http_errpor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refreshButton = findViewById(R.id.http_refresh);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map key is url followed by the current counter; for example, url
                // "index.html" with counter 3 gives "index.html3". A missing entry makes
                // requireNonNull throw a NullPointerException.
                Objects.requireNonNull((WebView)MainApplication.AppState.pageMap.get(url+MainApplication.AppState.counter)).reload();
                dismiss();
            }
        });
    }


}
