/*
 * Shows a web page in a WebView with back and quit buttons and a progress bar. initView configures
 * the WebView, its cache switching and the progress client. initData wires the buttons, and
 * initListener loads the "Url" extra, either as given or relative to server_url. Back steps
 * through the WebView history before closing, and every back or quit action first requests
 * transient audio focus, which onDestroy abandons.
 */
package com.ralbetro.creator.web;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.ParentWebActivity;

import unnamed.AnalyticsTracker;

public class WebActivity extends ParentWebActivity {

    public View backButton;
    public View quitButton;
    public TextView titleView;
    public ProgressBar progressBar;
    public WebView webView;
    public String url;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initView() {
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor("#FFFFFF").statusBarDarkFont(true, 0.2f).fitsSystemWindows(true).init();
        backButton = findViewById(R.id.back);
        quitButton = findViewById(R.id.quit);
        titleView = findViewById(R.id.title);
        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // chromeClient is a field set up when the activity is constructed, so it already exists
        // here.
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webView.getSettings().setBlockNetworkImage(false);
        webSettings.setDomStorageEnabled(true);

        // Lets an https page load http images and scripts.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After a page finishes, later loads prefer cached copies.
                // shouldOverrideUrlLoading resets LOAD_DEFAULT before each link navigation, so new
                // pages are fetched normally.
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                view.getSettings().setBlockNetworkImage(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                // False keeps the navigation inside this WebView.
                return false;
            }
        });
    }

    @Override
    public void initData() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is requested before going back or closing, both here and for the quit
                // button and the system back key.
                requestAudioFocus();
                if (webView.canGoBack()){
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAudioFocus();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        requestAudioFocus();
        if (webView.canGoBack()){
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void initListener() {
        url = getIntent().getStringExtra("Url");
        // Links starting with http load as given. Anything else is a path on server_url, so
        // "news/1" loads server_url + "news/1".
        if (url.startsWith("http")){
            webView.loadUrl(url);
        }else{
            webView.loadUrl(getResources().getString(R.string.server_url) + url);
        }
    }

    /**
     * Does nothing on focus changes; it is the handle passed to both requestAudioFocus and
     * abandonAudioFocus.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Only runs on Android 6.0 (API 23) and later; earlier versions request nothing. Any exception
     * is printed and ignored.
     */
    public void requestAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                //最多请求10次音频焦点
                for (int index = 0; index < 10; ++index) {
                    int status = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    // The loop stops at the first grant. If every attempt is refused, the method
                    // returns without focus.
                    if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        AnalyticsTracker.log("I get Audio right: ");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
    }

    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The bar is reset to 0 at 100, so it only shows while a page is loading.
            if (newProgress == 100) {
                progressBar.setProgress(0);
            }
        }
    };

}
