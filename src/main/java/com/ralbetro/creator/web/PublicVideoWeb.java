/*
 * Shows a WebView page whose title bar is driven by JSON settings, and starts a native video
 * player when a video address is supplied. initViews reads the "Url" and "VdieoUrl" extras, binds
 * the views and configures the WebView. It then gets the settings string for pageUrl from a
 * PageStatsReporter, either straight away or through a fetch callback when nothing is stored.
 * loadHtml applies that string to the title bar and loads the page markup from MMKV or an asset,
 * using the external Web folder as base. Any video plays through a VideoProxyManager URL, and the
 * lifecycle callbacks resume, pause and release it.
 */
package com.ralbetro.creator.web;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.hjq.bar.TitleBar;
import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.VideoBaseActivity;
import com.ralbetro.creator.tool.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DrawableTarget;
import com.ralbetro.creator.tool.Function;
import unnamed.PageStatsReporter;
import com.hjq.bar.OnTitleBarListener;
import com.bumptech.glide.request.transition.Transition;
import unnamed.VideoProxyManager;
import unnamed.WebJsBridge;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.VideoView;

public class PublicVideoWeb extends VideoBaseActivity<VideoView> {
    public RelativeLayout rootLayout;
    public WebView webView;
    /**
     * Both default to "" so the empty-string checks in initViews skip the video when the activity
     * starts without extras.
     */
    public String pageUrl = "";
    public String videoUrl = "";
    /**
     * Assigned in initViews after initWebView but before any page is loaded, which is why
     * onPageFinished can use it.
     */
    public PageStatsReporter webResourceManager = null;
    public TitleBar titleBar;
    @Override
    public int getLayoutId() {
        return R.layout.activity_public_video_web;
    }

    @Override
    public void initViews() {
        super.initViews();
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true, 0.2F).fitsSystemWindows(true).init();
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            BaseBundle bundle = intent.getExtras();
            pageUrl = bundle.getString("Url");
            // The extra key is spelled "VdieoUrl", so callers must put the video address under
            // exactly that key.
            videoUrl = bundle.getString("VdieoUrl");
        }

        videoView = findViewById(R.id.vv_api_video);
        webView = findViewById(R.id.wv_video);
        titleBar = findViewById(R.id.video_title_bar);
        rootLayout = findViewById(R.id.root_rl);
        // Runs before anything is loaded so the JavaScript bridge and both clients are in place
        // for the first page.
        initWebView();
        webResourceManager = new PageStatsReporter(this, getResources().getString(R.string.server_url), getString(R.string.application_name), getString(R.string.app_template));
        // The stored string is parsed later as title-bar JSON, not rendered. An empty result means
        // nothing is stored for pageUrl, so it is fetched and loadHtml runs from the callback
        // instead of here.
        String html = webResourceManager.getPage(pageUrl);
        if (!"".equals(html)) {
            loadHtml(html);
        } else {
            webResourceManager.fetchPage(pageUrl, getString(R.string.app_kind), new PageStatsReporter.ConfigCallback() {
                @Override
                public void onPageLoaded(String html) {
                    loadHtml(html);
                }
            });
        }
        if (!"".equals(videoUrl)) {
            // The player is given the proxy's URL for videoUrl rather than videoUrl itself.
            String proxyURL = VideoProxyManager.getProxy(this).getProxyUrl(videoUrl);
            ((VideoView) videoView).setUrl(proxyURL);
            StandardVideoController controller = new StandardVideoController(this);
            controller.addDefaultControlComponent("", false);
            ((VideoView) videoView).setVideoController(controller);
            ((VideoView) videoView).start();
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first, and the activity closes only when the player
        // reports it did not handle it.
        if (!((VideoView) videoView).onBackPressed()) {
            super.onBackPressed();
        }
    }


    /**
     * Reads title-bar settings from a JSON string. Every key read here must be present, since a
     * missing one makes getInt or getString throw and the catch below then skips all title-bar
     * changes.
     */
    public final void applyTitleBarConfig(String html) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(html);
            int ShowTitle = jsonObject.getInt("ShowTitle");
            String BgColor = jsonObject.getString("BgColor");
            String TextColor = jsonObject.getString("TextColor");
            String StatusBarStyle = jsonObject.getString("StatusBarStyle");
            String Title = jsonObject.getString("Title");
            String LeftBtn1 = jsonObject.getString("LeftBtn1");
            String LeftBtn2 = jsonObject.getString("LeftBtn2");
            String RightBtn1 = jsonObject.getString("RightBtn1");
            String RightBtn2 = jsonObject.getString("RightBtn2");
            // Any ShowTitle other than 1 leaves the bar exactly as the layout defines it.
            if (1 == ShowTitle) {
                titleBar.setVisibility(View.VISIBLE);
                // Alpha 0 makes the bar's background fully transparent.
                titleBar.getBackground().setAlpha(0);
                titleBar.setTitle(Title);
                if (!TextUtils.isEmpty(LeftBtn1)) {
                    if (LeftBtn1.startsWith("static/") && !isDestroyed()) {
                        Glide.with(this).asDrawable().load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + LeftBtn1).into(new DrawableTarget() {
                            public void onDrawableReady(Drawable drawable, Transition transition) {
                                titleBar.setLeftIcon(drawable);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                // Glide hands over an untyped resource, so it is cast and routed
                                // to onDrawableReady, where the icon is set.
                                onDrawableReady((Drawable) resource, transition);
                            }
                        });
                        // The close-on-left-tap listener is attached only in this icon branch; a
                        // text button gets no listener here.
                        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
                            @Override
                            public void onLeftClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onLeftClick(titleBar);
                                finish();
                            }

                            @Override
                            public void onTitleClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onTitleClick(titleBar);
                            }

                            @Override
                            public void onRightClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onRightClick(titleBar);
                            }
                        });
                    } else {
                        titleBar.setLeftTitle(LeftBtn1);
                        titleBar.setLeftIcon(null);
                    }
                } else {
                    titleBar.setLeftIcon(null);
                }
                if (!TextUtils.isEmpty(RightBtn1)) {
                    // Same rule as the left button, but no click listener is attached for the
                    // right side.
                    if (RightBtn1.startsWith("static/") && !isDestroyed()) {
                        Glide.with(this).asDrawable().load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + RightBtn1).into(new DrawableTarget() {
                            public void onDrawableReady(Drawable drawable, Transition transition) {
                                titleBar.setRightIcon(drawable);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                onDrawableReady((Drawable) resource, transition);
                            }
                        });
                    } else {
                        titleBar.setRightTitle(RightBtn1);
                        titleBar.setRightIcon(null);
                    }
                } else {
                    titleBar.setRightIcon(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The content argument only configures the title bar. The markup comes from MMKV under "html"
     * + pageUrl with each "-" turned into "1", so pageUrl "a-b" reads key "htmla1b". An empty
     * stored value falls back to the asset named by pageUrl.
     */
    public final void loadHtml(String content) {
        applyTitleBarConfig(content);
        String html = (String) AppUtils.getMmkvValue(this, getString(R.string.app_template), "html" + pageUrl.replace("-", "1"), AppUtils.StorageType.String);
        if ("".equals(html)) {
            html = Function.readAssetText(this, pageUrl);
        }
        // Using the Web folder as base URL lets relative paths in the markup, such as static/...,
        // resolve to the same files the title-bar icons come from.
        String baseUrl = "file://" + getExternalFilesDir(null).getPath() + "/Web/";
        webView.loadDataWithBaseURL(baseUrl,html,"text/html","UTF-8","");
    }

    public final void initWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        //支持JS
        webView.getSettings().setJavaScriptEnabled(true);
        //启用地理定位
        webView.getSettings().setGeolocationEnabled(true);
        // 开启DomStorage缓存
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts reach WebJsBridge through the global name Func.
        webView.addJavascriptInterface(new WebJsBridge(this, this), "Func");

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Runs after each finished page, passing pageUrl and fixed arguments. A
                    // JSONException is rethrown unchecked instead of being ignored.
                    webResourceManager.loadInto(webView, pageUrl,"ModuleVersion", getString(R.string.app_kind), "0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Player state follows the activity: it is resumed here, paused in onPause and released in
        // onDestroy.
        super.onResume();
        ((VideoView) videoView).resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((VideoView) videoView).pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((VideoView) videoView).release();
    }
}
