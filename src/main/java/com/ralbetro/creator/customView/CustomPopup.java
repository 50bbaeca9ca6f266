/*
 * Centered popup that renders a stored HTML page in a WebView sized as a fraction of the screen.
 * onCreate configures the WebView, reads the page's HTML from key-value storage and falls back to
 * an asset file, then loads the page against a base directory on external storage. getPopupWidth
 * and getPopupHeight multiply the screen size recorded in onCreate by the ratio strings given to
 * the constructor.
 */
package com.ralbetro.creator.customView;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.WebView;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;
import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.core.CenterPopupView;

import java.util.Objects;

import com.ralbetro.creator.tool.Function;

public class CustomPopup extends CenterPopupView {

    /**
     * Popup页面内Web视图显示控件
     */
    public WebView webView;

    /**
     * Web页面ID
     */
    public String pageId;

    /**
     * 上下文变量
     */
    public Context context;

    /**
     * Popup页面标题
     */
    public String title;

    /**
     * 设备屏幕高度
     */
    public int screenHeight;

    /**
     * 设备屏幕宽度
     */
    public int screenWidth;

    /**
     * Popup页面宽度百分比
     */
    public String widthRatio;

    /**
     * Popup页面高度百分比
     */
    public String heightRatio;

    /**
     * 从上一个页面传来的额外数据
     */
    public String extra;

    /**
     * Popup子页面构造函数
     * @param context 上下文
     * @param pageId Web页面ID
     * @param title Popup标题
     * @param widthRatio 宽度百分比
     * @param heightRatio 高度百分比
     * @param extra 附加数据
     */
    public CustomPopup(Context context, String pageId, String title, String widthRatio, String heightRatio, String extra) {
        super(context);
        this.context = context;
        this.pageId = pageId;
        this.title = title;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.extra = extra;
    }
    @Override
    public int getImplLayoutId() {
        return R.layout.popup_main;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        webView = findViewById(R.id.wv_pop);

        //去掉竖直方向滚动条
        webView.setVerticalScrollBarEnabled(false);
        //使用默认缓存模式
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        //设置默认编码格式
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        //设置页面自适应手机屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        //支持Js
        webView.getSettings().setJavaScriptEnabled(true);
        //打开地理位置权限
        webView.getSettings().setGeolocationEnabled(true);
        //存储权限
        webView.getSettings().setDomStorageEnabled(true);
        // 关闭 Universal Access（仅适用于 API 16+）
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // 允许文件系统访问（适用于 API 11+）
        webView.getSettings().setAllowFileAccess(true);
        // 不允许文件系统中的页面通过脚本读取其他文件（仅适用于 API 16+）
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        //解决页面中打开新窗口的问题
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // These come from the system resources rather than this popup's context, and the size
        // getters below multiply them by the ratios.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // The storage key is "html" plus pageId with every hyphen replaced by "1", so pageId
        // "home-2" reads the key "htmlhome12".
        String html = (String) AppUtils.getMmkvValue(context, context.getString(R.string.app_template),
               "html"+ pageId.replace("-","1"), AppUtils.StorageType.String);
        // Only an empty string triggers the asset fallback; a null value is not equal to "" and is
        // passed on unchanged.
        if (Objects.equals(html, "")) {
            html = Function.readAssetText(context,pageId);

        }
        String path = context.getExternalFilesDir(null).getPath()+"/Web/";
        // Relative links in the HTML resolve against the Web folder in the app's external files
        // directory, so "img/a.png" loads from that folder's img subfolder.
        webView.loadDataWithBaseURL("file://"+path, html, "text/html", "UTF-8", "");

    }

    @Override
    public int getPopupHeight() {
        // The ratio is a fraction, not a percentage: a 2400 px screen with heightRatio "0.5" gives
        // 1200 px. A non-numeric or null ratio makes parseFloat throw.
        return (int) (screenHeight*Float.parseFloat(heightRatio));
    }

    @Override
    public int getPopupWidth() {
        return (int) (screenWidth*Float.parseFloat(widthRatio));
    }

    @Override
    public int getMaxHeight() {
        return super.getMaxHeight();
    }

    @Override
    public int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    public PopupAnimator getPopupAnimator() {
        return super.getPopupAnimator();
    }
}
