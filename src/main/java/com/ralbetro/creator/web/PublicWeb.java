/*
 * Shows one templated web page per activity instance and connects it to native features. onCreate
 * reads the "Url" and "Jump" extras. initView then creates a WebView and registers it in
 * MainApplication.AppState.pageMap under the key url + counter. It takes the page config JSON from
 * PageStatsReporter's cache or fetches it, and loadPageHtml applies that config before loading the
 * page HTML from MMKV or assets. The config's button actions run either through handleNativeAction
 * or as JavaScript via AppUtils.callJs. The shared counter is raised before a nested PublicWeb
 * starts and lowered in onDestroy, so every pageMap lookup here depends on that pairing.
 */
package com.ralbetro.creator.web;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.ParentWebActivity;
import com.ralbetro.creator.actitivy.WaitActivity;
import com.ralbetro.creator.customView.CoustomRefreshPopup;
import com.ralbetro.creator.customView.CustomPopup;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.drawerUtils.DrawerConfig;
import com.ralbetro.creator.tool.drawerUtils.DrawerLayout;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityResultHelper;
import unnamed.AnalyticsTracker;
import unnamed.FallbackHandler;
import unnamed.ImagePickHelper;
import unnamed.OcrClient;
import unnamed.ImageHelper;
import unnamed.LoginHelper;
import unnamed.NetworkUtils;
import unnamed.PageStatsReporter;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import unnamed.SystemUtils;
import unnamed.ToastUtil;
import unnamed.WebJsBridge;

/**
 * Activity that hosts one template page plus a side-drawer WebView. Layout binding happens in
 * initView and click wiring in initData. Sensor, location, camera, gallery, QR scan and popup
 * requests end in this class, and their results go back to the page through AppUtils.callJs with
 * the url field as the target.
 */
public class PublicWeb extends ParentWebActivity {

    public TextView titleText;

    public RelativeLayout topLayout;

    /**
     * Main page WebView, assigned in initView only when a network was detected at start. The
     * fullscreen-video callbacks in chromeClient detach and reattach this view.
     */
    public WebView currentWebView;

    /**
     * Holds the fullscreen view that WebView hands to onShowCustomView. It is visible only while
     * video is fullscreen.
     */
    public FrameLayout videoContainer;

    /**
     * Parent that currentWebView is added back to when fullscreen video ends.
     */
    public FrameLayout contentFrame;

    public WeakReference activityRef;

    /**
     * Template key taken from the "Url" extra. It is the prefix of the pageMap key, the storage
     * key after '-' becomes '1', the asset name, and the target of every callJs call here.
     */
    public String url;

    /**
     * The "Jump" extra (0 to 3). It picks the enter transition in onCreate and the matching exit
     * transition in finish.
     */
    public int animationType;

    /**
     * The four action fields are filled from the page config. Each holds either JSON containing a
     * "Url" key, which is handed to handleNativeAction, or JavaScript source that is run in the
     * page.
     */
    public String leftAction1;

    public String leftAction2;

    public String rightAction1;

    public String rightAction2;

    /**
     * Key of the page loaded into the drawer, read by the drawer WebView's onPageFinished when it
     * reports the module version.
     */
    public String templateName;

    /**
     * Kept so that a granted phone permission (request code 4) can place the call that was asked
     * for earlier.
     */
    public String phoneNumber;

    /**
     * Name of the JavaScript function that receives longitude and latitude. It is stored before
     * the permission check so that the permission result can retry with it.
     */
    public String locationMethod;

    /**
     * When this is "1", a back press with the drawer closed calls FallbackHandler.finishTop(1).
     */
    public String skidEnabled;

    public RelativeLayout errorLayout;

    public DrawerLayout drawerLayout;

    public ConstraintLayout drawerContent;

    public WebView drawerWebView;

    public ImageView leftBtn1Image;

    public ImageView leftBtn2Image;

    public ImageView rightBtn1Image;

    public ImageView rightBtn2Image;

    public TextView leftText1;

    public TextView leftText2;

    public TextView rightText1;

    public TextView rightText2;

    public LinearLayout loginLayout;

    public ImageView wxLoginButton;

    public ImageView qqLoginButton;

    /**
     * Created on the first showMessageDialog call and reused afterwards, together with the two
     * cached text views below.
     */
    public PopupWindow dialogPopup;

    public TextView dialogTitle;

    public TextView dialogMessage;

    public ImageHelper imageHelper;

    /**
     * Guards imageHelper so that onResume and onPause start and stop it only once per cycle.
     */
    public boolean helperStarted = false;

    /**
     * Set only inside requestAudioFocus, so onDestroy abandons focus only if a request was made.
     */
    public AudioManager audioManager;

    /**
     * Created in initView. It is null before that, so the loadInto callers depend on initView
     * having run.
     */
    public PageStatsReporter pageLoader = null;

    public SensorManager sensorManager;

    public Sensor sensor;

    public SensorEventListener sensorListener;

    /**
     * JavaScript function called with every accelerometer reading, taken from the rule passed to
     * registerSensor.
     */
    public String sensorMethodName = "";

    /**
     * Created during field initialization, which happens on the thread that builds the activity,
     * so posted work runs on the main thread after the current callback returns.
     */
    public Handler mainHandler = new Handler(Looper.myLooper());

    /**
     * Accepts JSON with the keys Kind, Url and Jump. Kind "1" opens a page. Any other Kind treats
     * Url as a command name, with an optional '#' and argument, for example
     * "PhoneCall#{\"Phone\":\"10086\"}". Prefixes are tested with startsWith in the order written.
     */
    public final void handleNativeAction(String action) {
        try {
            // An empty string is ignored. A null action throws NullPointerException, which the
            // JSONException catch does not handle.
            if (!action.isEmpty()){
                JSONObject jsonObject = new JSONObject(action);
                // All three keys are required even for commands that use only Url. A missing key
                // throws JSONException, and the action is dropped in the catch below.
                String kind = jsonObject.getString("Kind");
                String url = jsonObject.getString("Url");
                String jump = jsonObject.getString("Jump");
                if ("1".equals(kind)){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Any http or https Url opens in WebActivity. Any other value is a template
                    // key and opens another PublicWeb with its own Jump animation.
                    if(url.startsWith("http")){
                        intent.setClass(PublicWeb.this, WebActivity.class);
                    }else{
                        intent.setClass(PublicWeb.this, PublicWeb.class);
                        // Jump must be numeric. Integer.parseInt throws NumberFormatException for
                        // any other text, and that is not caught here.
                        bundle.putInt("Jump",Integer.parseInt(jump));
                        intent.putExtras(bundle);
                        // Raised before startActivity so that the new instance builds a fresh
                        // pageMap key. For example, with counter 1 and Url "user-center", the
                        // child page registers as "user-center2". The child's onDestroy lowers the
                        // counter back.
                        MainApplication.AppState.counter++;
                    }
                    // Url is added after Jump. The second putExtras merges into the same bundle,
                    // so both extras reach the new activity.
                    bundle.putString("Url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else {
                    if (url.startsWith("GoBack")){
                        // Expects "GoBack#<argument>". split("#") cuts at every '#', so only the
                        // text between the first and second '#' is passed on.
                        SystemUtils.goBack(PublicWeb.this,url.split("#")[1]);
                    }else if (url.startsWith("ShareTimeline")){
                        url.split("#");
                    }else if (url.startsWith("ShareAppMessage")){
                        String[] split = url.split("#");
                    } else if (url.startsWith("ShareTimelineImage")){
                        String[] split = url.split("#");
                    } else if (url.startsWith("ShareAppMessageImage")){
                        String[] split = url.split("#");
                    } else if (url.startsWith("Share")){
                        url.split("#");
                    } else if (url.startsWith("CanemaPhoto")){
                        // The argument after '#' is passed on, and the result comes back through
                        // onActivityResult or onRequestPermissionsResult.
                        ImagePickHelper.requestCameraForAvatar(PublicWeb.this, url.split("#")[1]);
                    } else if (url.startsWith("LibraryPhoto")){
                        ImagePickHelper.requestGalleryForAvatar(PublicWeb.this, url.split("#")[1]);
                    } else if (url.startsWith("UploadPhoto")){
                        ImagePickHelper.showPickerDialog(PublicWeb.this, url.split("#")[1]);
                    } else if (url.startsWith("UploadVideo")){
                        String[] split = url.split("#");
                    } else if (url.startsWith("UploadVoice")){
                        String[] split = url.split("#");
                    } else if (url.startsWith("ShowMsg")){
                        // Expects "ShowMsg#{\"Title\":...,\"Message\":...}". The split guards skip
                        // a bare "ShowMsg" or an empty payload. The JSON itself must contain no
                        // '#'.
                        String[] split = url.split("#");
                        if (split.length > 1){
                            if (!split[1].isEmpty()){
                                JSONObject jsobject = new JSONObject(url.split("#")[1]);
                                String title = jsobject.getString("Title");
                                String msg = jsobject.getString("Message");
                                showMessageDialog(title,msg);
                            }
                        }
                    } else if (url.startsWith("ShowDialog")){
                        // Expects Title, Message, ConfirmText, CancelText and ConfirmAction. If
                        // any key is missing the dialog is not shown. ConfirmAction is run as
                        // JavaScript when the user confirms.
                        if (url.split("#").length > 1){
                            if (!url.split("#")[1].isEmpty()){
                                JSONObject jsobject = new JSONObject(url.split("#")[1]);
                                String title = jsobject.getString("Title");
                                String msg = jsobject.getString("Message");
                                String confirmText = jsobject.getString("ConfirmText");
                                String cancelText = jsobject.getString("CancelText");
                                String confirmAction = jsobject.getString("ConfirmAction");
                                showConfirmDialog(title, msg, confirmText, cancelText, confirmAction);
                            }
                        }
                    } else if (url.startsWith("PlayVideo")){
                        if (url.split("#").length > 1){
                            if (!url.split("#")[1].isEmpty()){
                                JSONObject jsobject = new JSONObject(url.split("#")[1]);
                                String title = jsobject.getString("Title");
                                String videoUrl = jsobject.getString("Url");
                            }
                        }
                    } else if (url.startsWith("PhoneCall")){
                        // The number is stored first so that onRequestPermissionsResult code 4 can
                        // call it after a permission prompt.
                        if (url.split("#").length > 1){
                            if (!url.split("#")[1].isEmpty()){
                                JSONObject jsobject = new JSONObject(url.split("#")[1]);
                                String phone = jsobject.getString("Phone");
                                phoneNumber = phone;
                                SystemUtils.callPhone(PublicWeb.this,phone);
                            }
                        }
                    } else if (url.startsWith("JsFunction")){
                        // Runs the Js value in the page registered for this activity's url. For
                        // example, {"Js":"refresh()"} calls refresh() in the page.
                        if (url.split("#").length > 1){
                            if (!url.split("#")[1].isEmpty()){
                                JSONObject jsobject = new JSONObject(url.split("#")[1]);
                                String js = jsobject.getString("Js");
                                AppUtils.callJs(PublicWeb.this.url,js);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and the requested action does nothing.
            e.printStackTrace();
        }
    }

    /**
     * Shows a full-screen popup with a title and message. It runs on the UI thread so it can be
     * called from any thread. While the popup is open the window's decor view is dimmed to half
     * alpha, and the sure button restores it.
     */
    public void showMessageDialog(String title,String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogPopup == null) {
                    View customView = LayoutInflater.from(PublicWeb.this).inflate(R.layout.dialog_layout, (ViewGroup) getWindow().getDecorView(), false);
                    dialogTitle = customView.findViewById(R.id.title);
                    dialogMessage = customView.findViewById(R.id.message);

                    TextView sureButton = customView.findViewById(R.id.sure);
                    sureButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Restores the dimmed window before dismissing. Outside touches are
                            // disabled, so the sure button is the path that undoes the fade.
                            fadeInAnimated(getWindow().getDecorView());
                            dialogPopup.dismiss();
                        }
                    });

                    dialogPopup = new PopupWindow();
                    dialogPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    dialogPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    dialogPopup.setOutsideTouchable(false);  // 设置点击弹框外边不消失
                    dialogPopup.setContentView(customView);
                    dialogPopup.setAnimationStyle(R.style.windowAnim2);
                }
                // The texts are set on every call, so the one popup instance shows the latest
                // title and message.
                dialogTitle.setText(title);
                dialogMessage.setText(msg);
                // The popup is shown first and then the decor view fades from 1.0 to 0.5 over 500
                // ms.
                dialogPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                fadeOutAnimated(getWindow().getDecorView());
            }
        });
    }

    /**
     * Animates alpha linearly from 0.5 to 1.0 over 500 ms on the UI thread. Each call creates a
     * new animator, so calls that overlap run against each other on the same view.
     */
    public final void fadeInAnimated(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator fadeInValueAnimator = ValueAnimator.ofFloat(0.5f, 1.0f);
                fadeInValueAnimator.setInterpolator(new LinearInterpolator());
                fadeInValueAnimator.setDuration(500);
                fadeInValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.setAlpha((Float) fadeInValueAnimator.getAnimatedValue());
                    }
                });
                fadeInValueAnimator.start();
            }
        });
    }

    /**
     * Mirror of fadeInAnimated, from 1.0 down to 0.5 over 500 ms.
     */
    public final void fadeOutAnimated(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator fadeOutValueAnimator = ValueAnimator.ofFloat(1.0f, 0.5f);
                fadeOutValueAnimator.setInterpolator(new LinearInterpolator());
                fadeOutValueAnimator.setDuration(500);
                fadeOutValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.setAlpha((Float) fadeOutValueAnimator.getAnimatedValue());
                    }
                });
                fadeOutValueAnimator.start();
            }
        });
    }

    /**
     * show == 1 displays the top bar, and any other value hides it. Colours apply only when the
     * string has 7 characters, as in "#RRGGBB". A 7-character value that is not valid hex makes
     * Color.parseColor throw IllegalArgumentException.
     */
    public final void setupTopBar(int show,String bgColor,String textColor,String title,String leftBtn1,String leftBtn2,String rightBtn1,String rightBtn2){
        // Applied on every call whether or not the bar is shown, so the status bar keeps dark
        // icons.
        ImmersionBar.with(PublicWeb.this).statusBarDarkFont(true, 0.2f).init();
        if (show == 1){
            topLayout.setVisibility(View.VISIBLE);
            // "#FFF" or "#80FFFFFF" are skipped by this length test, and the background keeps its
            // layout colour.
            if (7 == bgColor.length()){
                topLayout.setBackgroundColor(Color.parseColor(bgColor));
            }
            if (7 == textColor.length()){
                titleText.setTextColor(Color.parseColor(textColor));
            }
            titleText.setText(title);
            if (7 == textColor.length()){
                leftText1.setTextColor(Color.parseColor(textColor));
                leftText2.setTextColor(Color.parseColor(textColor));
                rightText1.setTextColor(Color.parseColor(textColor));
                rightText2.setTextColor(Color.parseColor(textColor));
            }
            if (!TextUtils.isEmpty(leftBtn1)){
                if (leftBtn1.startsWith("static/") && !isDestroyed()){
                    String filePath = "file://" + getExternalFilesDir(null).getPath() + "/Web/" + leftBtn1;
                    Glide.with(PublicWeb.this).load(filePath).into(leftBtn1Image);
                    leftText1.setVisibility(View.GONE);
                }else{
                    leftText1.setText(leftBtn1);
                    leftBtn1Image.setVisibility(View.GONE);
                }
            }else{
                // An empty value hides both the image and the text for that slot. The three slots
                // below follow the same rules.
                leftBtn1Image.setVisibility(View.GONE);
                leftText1.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(leftBtn2)){
                if (leftBtn2.startsWith("static/") && !isDestroyed()){
                    String filePath = "file://" + getExternalFilesDir(null).getPath() + "/Web/" + leftBtn2;
                    Glide.with(PublicWeb.this).load(filePath).into(leftBtn2Image);
                    leftText2.setVisibility(View.GONE);
                }else{
                    leftText2.setText(leftBtn2);
                    leftBtn2Image.setVisibility(View.GONE);
                }
            }else{
                leftBtn2Image.setVisibility(View.GONE);
                leftText2.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(rightBtn1)){
                if (rightBtn1.startsWith("static/") && !isDestroyed()){
                    String filePath = "file://" + getExternalFilesDir(null).getPath() + "/Web/" + rightBtn1;
                    Glide.with(PublicWeb.this).load(filePath).into(rightBtn1Image);
                    rightText1.setVisibility(View.GONE);
                }else{
                    rightText1.setText(rightBtn1);
                    rightBtn1Image.setVisibility(View.GONE);
                }
            }else{
                rightBtn1Image.setVisibility(View.GONE);
                rightText1.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(rightBtn2)){
                if (rightBtn2.startsWith("static/") && !isDestroyed()){
                    String filePath = "file://" + getExternalFilesDir(null).getPath() + "/Web/" + rightBtn2;
                    Glide.with(PublicWeb.this).load(filePath).into(rightBtn2Image);
                    rightText2.setVisibility(View.GONE);
                }else{
                    rightText2.setText(rightBtn2);
                    rightBtn2Image.setVisibility(View.GONE);
                }
            }else{
                rightBtn2Image.setVisibility(View.GONE);
                rightText2.setVisibility(View.GONE);
            }
        }else{
            // With the bar hidden, the button views keep whatever state they had before.
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Callback that ignores focus changes. The same instance is passed to requestAudioFocus and
     * abandonAudioFocus so that the abandon matches the request.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener;
    {
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
    }

    /**
     * Same report as the one in onPageFinished, but with a final argument of "1". The pageMap key
     * is rebuilt from the shared counter at call time, so it finds this activity's WebView only
     * while no PublicWeb opened above it is still alive.
     */
    public void updateModuleVersion(){
        try {
            pageLoader.loadInto((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter), url, "ModuleVersion",getString(R.string.app_kind),"1");
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it ends the calling thread's current work
            // instead of being logged.
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the page config body and applies it to the top bar and scrollbar, then loads the HTML.
     * The HTML is stored in MMKV under "html" plus url with '-' replaced by '1', so "user-center"
     * is read from "htmluser1center". An empty result falls back to the asset file named by url.
     */
    public final void loadPageHtml(String body){
        try {
            JSONObject jsonObject = new JSONObject(body);
            String fileName = jsonObject.getString("ModuleFileName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // applyPageConfig runs before loading, so the top bar and actions reflect this body even
        // when the HTML comes from an older cache.
        applyPageConfig(body);
        String html = (String) AppUtils.getMmkvValue(PublicWeb.this, getString(R.string.app_template), "html" + url.replace("-","1"), AppUtils.StorageType.String);
        if("".equals(html)){
            html = Function.readAssetText(PublicWeb.this,url);
        }
        // The base URL points at the same Web folder that setupTopBar uses, so relative paths such
        // as "static/..." in the HTML resolve to downloaded files.
        String baseUrl = "file://" + getExternalFilesDir(null).getPath() + "/Web/";
        ((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter)).loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8","");
    }

    /**
     * One client instance is used by both the main and the drawer WebView, so customView tracks
     * the fullscreen view of whichever one opened it.
     */
    public WebChromeClient chromeClient = new WebChromeClient() {

        private View customView = null;

        @Override
        // 全屏显示时会调用
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            ((ViewGroup) currentWebView.getParent()).removeView(currentWebView);
            videoContainer.addView(view);
            videoContainer.setVisibility(View.VISIBLE);
            customView = view;
            hideStatusBarFlag();
        }

        @Override
        public void onHideCustomView() {
            //退出全屏会调用
            super.onHideCustomView();   //退出全屏
            // Guards against a hide that has no matching show, which would otherwise add
            // currentWebView a second time.
            if (customView == null) {
                return;
            }
            // 移除全屏视图，并恢复原来的视图
            videoContainer.removeAllViews();
            // The WebView is added back to contentFrame after the video views are cleared.
            // Clearing customView lets the next fullscreen cycle start clean.
            contentFrame.addView(currentWebView);
            videoContainer.setVisibility(View.GONE);
            customView = null;
            showStatusBar();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells WebView that the request is handled. filePathCallback is not
            // called here, so a page file input gets no result from this path.
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only ERROR-level console output is written to the "JSError" log. Every other level
            // goes straight to the default handling.
            if (consoleMessage == null || consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.ERROR) {
                return super.onConsoleMessage(consoleMessage);
            }
            String csMsg = consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId();

            AppUtils.writeLog(PublicWeb.this,"JSError",csMsg);
            return super.onConsoleMessage(consoleMessage);
        }
    };

    /**
     * Undoes hideStatusBarFlag by clearing FLAG_FULLSCREEN, and also clears FLAG_LAYOUT_NO_LIMITS
     * so the layout returns inside the system bars.
     */
    public final void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Sets only FLAG_FULLSCREEN. The second argument is the mask, so no other window flag changes.
     */
    public final void hideStatusBarFlag() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Configures the main page WebView and installs the shared chromeClient, the "Func" JavaScript
     * bridge and a WebViewClient. That client reports the module version after each load and sends
     * http links to WebActivity.
     */
    public final void initWebView(WebView newWebView){
        newWebView.setVerticalScrollBarEnabled(false);
        newWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        newWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        newWebView.setWebChromeClient(chromeClient);
        newWebView.getSettings().setLoadWithOverviewMode(true);
        newWebView.getSettings().setUseWideViewPort(true);
        //设置WebView属性，能够执行Javascript脚本
        newWebView.getSettings().setJavaScriptEnabled(true);
        //获取位置权限
        newWebView.getSettings().setGeolocationEnabled(true);
        //获取本地存储权限
        newWebView.getSettings().setDomStorageEnabled(true);
        // File pages may use file access, but the two FromFileURLs switches stay off, so scripts
        // in file: pages cannot read other files or origins through those settings.
        newWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //开启文件访问权限
        newWebView.getSettings().setAllowFileAccess(true);
        newWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        // Lets the locally loaded page fetch http resources even though it is not served over
        // https.
        newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The reference is created from this live activity, so get() returns it here. The bridge
        // appears to page scripts as window.Func.
        activityRef = new WeakReference(this);
        final Activity act = (Activity) activityRef.get();
        if(null != act){
            newWebView.addJavascriptInterface(new WebJsBridge(PublicWeb.this, act), "Func");
        }

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Uses the activity's template key rather than the loaded URL parameter, which
                    // shadows it, and passes "0" as the last argument, unlike updateModuleVersion.
                    pageLoader.loadInto(newWebView, PublicWeb.this.url, "ModuleVersion",getString(R.string.app_kind),"0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Network images are blocked for non-http navigations and unblocked before an http
                // link leaves for WebActivity. The setting stays on the WebView for later loads.
                view.getSettings().setBlockNetworkImage(!url.startsWith("http"));
                // Returning true stops this WebView from loading http or https links itself. Every
                // other scheme, such as a file: page, loads in place.
                if(url.startsWith("http")){
                    Intent intent = new Intent();
                    intent.setClass(PublicWeb.this, WebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return true;
                }else{
                    return false;
                }
            }

            // The request-based overload runs only on API 23 and above, and the older one below.
            // Both only send the error text to AnalyticsTracker.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                AnalyticsTracker.log(request.toString());
                AnalyticsTracker.log(error.toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AnalyticsTracker.log(description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    public long lastBackPressTime = 0;


    /**
     * Asks for transient music-stream focus on API 23 and above, up to 10 times, stopping at the
     * first grant. A grant clears the global musicPlaying flag that onKeyDown checks. Any
     * exception is only printed.
     */
    public void requestAudioFocus() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Request audio focus for playback
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int result = 0;
                for(int i=0; i<10; i++) {
                    result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        AnalyticsTracker.log("I get Audio right: ");
                        MainApplication.AppState.musicPlaying = false;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the page config. Every key listed is required: one missing key throws JSONException,
     * and the whole config, including the four actions and IsSkid, is skipped. IsScrollBar must be
     * numeric text, where "0" hides the scrollbar and any other number shows it.
     */
    public final void applyPageConfig(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int show = jsonObject.getInt("ShowTitle");
            String bgColor = jsonObject.getString("BgColor");
            String textColor = jsonObject.getString("TextColor");
            String statusBar = jsonObject.getString("StatusBarStyle");
            String title = jsonObject.getString("Title");
            String left1 = jsonObject.getString("LeftBtn1");
            String left2 = jsonObject.getString("LeftBtn2");
            String right1 = jsonObject.getString("RightBtn1");
            String right2 = jsonObject.getString("RightBtn2");
            String scrollBar = jsonObject.getString("IsScrollBar");
            leftAction1 = jsonObject.getString("LeftAction1");
            leftAction2 = jsonObject.getString("LeftAction2");
            rightAction1 = jsonObject.getString("RightAction1");
            rightAction2 = jsonObject.getString("RightAction2");
            skidEnabled = jsonObject.getString("IsSkid");
            setupTopBar(show,bgColor,textColor,title,left1,left2,right1,right2);
            // parseInt throws NumberFormatException for non-numeric text, which the JSONException
            // catch does not handle.
            if (Integer.parseInt(scrollBar) == 0){
                ((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter)).setVerticalScrollBarEnabled(false);
            }else{
                ((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter)).setVerticalScrollBarEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts imageHelper once, with a listener that decodes each reported image and saves it
     * through ImageHelper.saveBitmap. If imageHelper is null, nothing starts and the flag stays
     * false, so the next onResume tries again.
     */
    public void startHelper(){
        if (!helperStarted){
            if(imageHelper != null){
                imageHelper.setListener(new ImageHelper.ImageListener() {
                    @Override
                    public void onImage(String uri) {
                        Bitmap compressedBitmap = imageHelper.decodeBitmap(PublicWeb.this, uri);
                        try {
                            // A failed save is only printed, and later images are still handled.
                            ImageHelper.saveBitmap(PublicWeb.this,compressedBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                imageHelper.start();
                helperStarted = true;
            }
        }
    }

    /**
     * Stops imageHelper only if startHelper actually started it, and then lets the next onResume
     * start it again.
     */
    public void stopHelper(){
        if (helperStarted){
            if (imageHelper != null){
                imageHelper.stop();
                helperStarted = false;
            }
        }
    }

    /**
     * Accelerometer updates stop on pause and are not re-registered on resume. The page has to
     * call registerSensor again to get readings.
     */
    @Override
    public void onPause() {
        if(sensorManager !=null && sensor !=null && sensorListener !=null){
            sensorManager.unregisterListener(sensorListener,sensor);
        }
        super.onPause();
        stopHelper();
    }

    /**
     * Loads a template into the drawer WebView and opens the drawer from the start edge. width
     * must be numeric text and is stored in the static DrawerConfig.drawerWidth. scrimColor is hex
     * without '#', for example "80000000". Any non-empty fullSize, even "0", makes the drawer fill
     * the screen.
     */
    public void loadDrawerPage(String url,String title,String fullSize,String width,String scrimColor){
        // Stored before loading so that the drawer's onPageFinished reports against this template.
        templateName = url;
        // Same cache key rule and asset fallback as loadPageHtml.
        String html = (String) AppUtils.getMmkvValue(PublicWeb.this, getString(R.string.app_template), "html" + url.replace("-","1"), AppUtils.StorageType.String);
        if("".equals(html)){
            html = Function.readAssetText(PublicWeb.this,url);
        }
        String baseUrl = "file://" + getExternalFilesDir(null).getPath() + "/Web/";
        drawerWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8","");
        if (!"".equals(width)){
            DrawerConfig.drawerWidth = Integer.parseInt(width);
        }
        if (!"".equals(scrimColor)){
            drawerLayout.setScrimColor(Color.parseColor("#"+scrimColor));
        }
        if (!"".equals(fullSize)){
            ViewGroup.LayoutParams layoutParams = drawerContent.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            drawerContent.setLayoutParams(layoutParams);
        }
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * The exit transition mirrors the enter transition chosen in onCreate. For example, Jump 2
     * enters with translation_in/out and leaves with translation_in2/out2. An unknown value gets
     * no animation.
     */
    @Override
    public void finish() {
        super.finish();
        int type = animationType;
        if (type == 1) {
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out);
        } else if (type == 2) {
            overridePendingTransition(R.anim.translation_in2, R.anim.translation_out2);
        } else if (type == 3) {
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Reads the extras, sets up imageHelper and the accelerometer listener, and only then calls
     * super.onCreate, so url and animationType are set before the base class's creation work runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = intent.getExtras();
            // A launch with Shortcut marks the app as running. If the app is not ready yet,
            // WaitActivity is started on top of this page.
            if (extras.getBoolean("Shortcut")) {
                MainApplication.AppState.isRunning = true;
                if (!MainApplication.AppState.isReady) {
                    Intent waitIntent = new Intent();
                    waitIntent.setClass(PublicWeb.this, WaitActivity.class);
                    startActivity(waitIntent);
                }
            }
            // The template key is written to this activity and to the global currentUrl in one
            // step.
            MainApplication.AppState.currentUrl = url = extras.getString("Url");
            // A missing Jump defaults to 0, which means no transition.
            int jump = extras.getInt("Jump", 0);
            animationType = jump;
            if (jump == 1) {
                overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_fade_out);
            } else if (jump == 2) {
                overridePendingTransition(R.anim.translation_in, R.anim.translation_out);
            } else if (jump == 3) {
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            } else {
                overridePendingTransition(0, 0);
            }
            // restores the photo file path kept in onSaveInstanceState
            if (savedInstanceState != null && savedInstanceState.containsKey("file_path")) {
                MainApplication.AppState.photoFile = new File(savedInstanceState.getString("file_path"));
            }
        }
        imageHelper = ImageHelper.create(PublicWeb.this);
        // Sends each accelerometer reading to page JavaScript as JSON. Earth gravity is subtracted
        // from z, so a phone lying flat that reports (0, 0, 9.81) sends z close to 0, for example
        // sensorMethodName({"x":0,"y":0,"z":0}).
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2] - SensorManager.GRAVITY_EARTH;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("x", x);
                    jsonObject.put("y", y);
                    jsonObject.put("z", z);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppUtils.callJs(url,sensorMethodName + "(" + jsonObject.toString() + ")");
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
        super.onCreate(savedInstanceState);
    }

    /**
     * Removes this page's WebView from pageMap and lowers the shared counter, which undoes the
     * increment done before this activity was opened. It then stops sensor and location listeners
     * and releases audio focus if it was requested.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The key is computed before the decrement. With counter 2 and url "a", this removes "a2"
        // and leaves the counter at 1.
        MainApplication.AppState.pageMap.remove(url + MainApplication.AppState.counter);
        MainApplication.AppState.counter--;
        unregisterSensor();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * resumeTime marks the start of the visible span that onStop adds to the page's dwell time.
     */
    @Override
    public void onResume() {
        super.onResume();
        startHelper();
        resumeTime = System.currentTimeMillis();
    }

    public long resumeTime = 0;

    public StringBuilder stringBuilder = new StringBuilder();

    /**
     * Binds the views and sets up the drawer WebView. It then creates and registers the main
     * WebView, loads or seeds the page config, sizes the top bar for the status bar, and loads the
     * page if any network is connected. If no network is connected, it shows a retry layout
     * instead.
     */
    @Override
    public void initView() {
        if (getApplicationContext() == null) {
            FallbackHandler.finishAllWithWarning();
        }

        Button updateBtn = findViewById(R.id.http_refresh);
        errorLayout = findViewById(R.id.http_error);
        LinearLayout parentView = findViewById(R.id.parent_view);

        // 状态栏样式控件绑定

        topLayout = findViewById(R.id.topLayout);
        leftBtn1Image = findViewById(R.id.LeftBtn1);
        leftBtn2Image = findViewById(R.id.LeftBtn2);
        rightBtn1Image = findViewById(R.id.RightBtn1);
        rightBtn2Image = findViewById(R.id.RightBtn2);
        leftText1 = findViewById(R.id.leftText1);
        leftText2 = findViewById(R.id.leftText2);
        rightText1 = findViewById(R.id.rightText1);
        rightText2 = findViewById(R.id.rightText2);
        titleText = findViewById(R.id.title);

        videoContainer = findViewById(R.id.video_view);

        contentFrame = findViewById(R.id.publicweb_parent);

        // 侧边栏控件绑定
        drawerLayout = findViewById(R.id.publicweb_drawer);
        drawerContent = findViewById(R.id.publicweb_drawer_layout);
        drawerWebView = findViewById(R.id.wv_public_drawer);
        // Locked closed so that no swipe opens the drawer. loadDrawerPage opens it with
        // openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The drawer WebView has the same settings as initWebView except mixed content, and its
        // client does not redirect http links.
        drawerWebView.setVerticalScrollBarEnabled(false);
        drawerWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        drawerWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        drawerWebView.setWebChromeClient(chromeClient);
        drawerWebView.getSettings().setLoadWithOverviewMode(true);
        drawerWebView.getSettings().setUseWideViewPort(true);
        //设置WebView属性，能够执行Javascript脚本
        drawerWebView.getSettings().setJavaScriptEnabled(true);
        //获取位置权限
        drawerWebView.getSettings().setGeolocationEnabled(true);
        //获取本地存储权限
        drawerWebView.getSettings().setDomStorageEnabled(true);
        drawerWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //开启文件访问权限
        drawerWebView.getSettings().setAllowFileAccess(true);
        drawerWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        drawerWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        activityRef = new WeakReference(this);
        final Activity act = (Activity) activityRef.get();
        if(null != act){
            drawerWebView.addJavascriptInterface(new WebJsBridge(PublicWeb.this, act), "Func");
        }

        drawerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Reports the drawer page's module version under the global
                    // drawerModuleVersionKey with the current templateName. A JSONException is
                    // rethrown unchecked.
                    pageLoader.loadInto(drawerWebView,templateName, MainApplication.AppState.drawerModuleVersionKey,getString(R.string.app_kind),"0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        loginLayout = findViewById(R.id.ll_login);
        wxLoginButton = findViewById(R.id.wx_login);
        qqLoginButton = findViewById(R.id.qq_login);
        // The social login buttons are shown only on the "user-login" page.
        if("user-login".equals(url)){
            loginLayout.setVisibility(View.VISIBLE);
        }else{
            loginLayout.setVisibility(View.GONE);
        }
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginHelper.wechatLogin(PublicWeb.this);
            }
        });

        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginHelper.qqLogin(PublicWeb.this);
            }
        });
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        WebView newWebView = new WebView(this);
        newWebView.setLayoutParams(layoutParams2);

        String applicationName = getString(R.string.application_name);
        // Page config is cached under "page" plus url with '-' replaced by '1'. On a miss it is
        // read from the local page-info asset, which keeps the raw url in its key. For
        // "user-login", the asset key is "pageuser-login" and the MMKV key is "pageuser1login".
        String jsonData = (String) AppUtils.getMmkvValue(PublicWeb.this, applicationName, "page" + url.replace("-","1"), AppUtils.StorageType.String);
        if("".equals(jsonData)){
            String fileContent = Function.readAssetText(PublicWeb.this,getString(R.string.local_page_info));
            try {
                JSONObject jsonObject = new JSONObject(fileContent);
                JSONObject pageData = jsonObject.getJSONObject("page" + url);
                jsonData = pageData.getString("data");
                // Seeds the cache so that later launches read from MMKV. If the asset has no
                // entry, the catch below logs the error and nothing is stored.
                AppUtils.putMmkvValue(PublicWeb.this,applicationName,"page" + url.replace("-","1"),jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Registers this page's WebView under url + counter. Every later lookup rebuilds the same
        // key, and extraMap gets a false flag under it.
        MainApplication.AppState.pageMap.put(url + MainApplication.AppState.counter,newWebView);
        MainApplication.AppState.extraMap.put(url + MainApplication.AppState.counter,false);
        // addView throws IllegalStateException for a view that already has a parent, so the
        // WebView is detached from any parent first.
        parentView.removeView((View) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter));
        if (((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter)).getParent() instanceof ViewGroup) {
            ((ViewGroup) ((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter)).getParent()).removeView((View) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter));
        }
        parentView.addView((View) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter));

        // The top bar grows by the status bar height and is padded down by the same amount, so its
        // content sits below a status bar drawn over it.
        int statusBarHeight = AppUtils.getStatusBarHeight(getResources());
        ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
        layoutParams.height += statusBarHeight;
        topLayout.setLayoutParams(layoutParams);
        topLayout.setPadding(0, statusBarHeight, 0, 0);

        pageLoader = new PageStatsReporter(this,getResources().getString(R.string.server_url),getString(R.string.application_name),getString(R.string.app_template));
        // Any of Wi-Fi, mobile or Ethernet counts as online. The non-short-circuit | evaluates all
        // three checks.
        if((NetworkUtils.isWifiConnected(PublicWeb.this) | NetworkUtils.isMobileConnected(PublicWeb.this) | NetworkUtils.isEthernetConnected(PublicWeb.this))){
            errorLayout.setVisibility(View.GONE);
            currentWebView = (WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter);
            initWebView(currentWebView);
            // getPage returns the stored config JSON or "". An empty result triggers fetchPage,
            // whose callback feeds the body to loadPageHtml.
            String jsonString = pageLoader.getPage(url);
            if(!"".equals(jsonString)){
                loadPageHtml(jsonString);
            }else{
                pageLoader.fetchPage(url, getString(R.string.app_kind), new PageStatsReporter.ConfigCallback() {
                    @Override
                    public void onPageLoaded(String body) {
                        loadPageHtml(body);
                    }
                });
            }
        }else{
            // Offline start. The refresh button repeats the check and, once connected, runs the
            // same config-then-HTML path as above.
            errorLayout.setVisibility(View.VISIBLE);
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean isNetUserable = NetworkUtils.isWifiConnected(PublicWeb.this);
                    boolean isMobileUserable = NetworkUtils.isMobileConnected(PublicWeb.this);
                    boolean isEthernet = NetworkUtils.isEthernetConnected(PublicWeb.this);
                    if (isNetUserable | isMobileUserable | isEthernet){
                        errorLayout.setVisibility(View.GONE);
                        initWebView((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter));
                        String jsonString = pageLoader.getPage(url);
                        if(!"".equals(jsonString)){
                            loadPageHtml(jsonString);
                        }else{
                            pageLoader.fetchPage(url, getString(R.string.app_kind), new PageStatsReporter.ConfigCallback() {
                                @Override
                                public void onPageLoaded(String body) {
                                    loadPageHtml(body);
                                }
                            });
                        }
                    }else{
                        // Shown when the retry still finds no connection, and the error layout
                        // stays visible.
                        ToastUtil.show("网络尚未连接，请稍后重试");
                    }
                }
            });
        }
    }

    /**
     * Wires all eight top-bar views, four images and four labels, to the four action strings. An
     * action containing the literal "Url" key in quotes goes to handleNativeAction, and any other
     * action is run as page JavaScript. For example, {"Kind":"1","Url":"home","Jump":"1"} opens a
     * page, while "back()" calls back() in the page.
     */
    @Override
    public void initData() {
        leftBtn1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftAction1.contains("\"Url\"")){
                    handleNativeAction(leftAction1);
                }else{
                    AppUtils.callJs(url,leftAction1);
                }
            }
        });
        leftBtn2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftAction2.contains("\"Url\"")){
                    handleNativeAction(leftAction2);
                }else{
                    AppUtils.callJs(url,leftAction2);
                }
            }
        });
        rightBtn1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightAction1.contains("\"Url\"")){
                    handleNativeAction(rightAction1);
                }else{
                    AppUtils.callJs(url,rightAction1);
                }
            }
        });
        rightBtn2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightAction2.contains("\"Url\"")){
                    handleNativeAction(rightAction2);
                }else{
                    AppUtils.callJs(url,rightAction2);
                }
            }
        });

        // Each text label shares its action with the image in the same slot, because setupTopBar
        // shows either the image or the text.
        leftText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftAction1.contains("\"Url\"")){
                    handleNativeAction(leftAction1);
                }else{
                    AppUtils.callJs(url,leftAction1);
                }
            }
        });
        leftText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftAction2.contains("\"Url\"")){
                    handleNativeAction(leftAction2);
                }else{
                    AppUtils.callJs(url,leftAction2);
                }
            }
        });
        rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightAction1.contains("\"Url\"")){
                    handleNativeAction(rightAction1);
                }else{
                    AppUtils.callJs(url,rightAction1);
                }
            }
        });
        rightText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightAction2.contains("\"Url\"")){
                    handleNativeAction(rightAction2);
                }else{
                    AppUtils.callJs(url,rightAction2);
                }
            }
        });
    }

    /**
     * Stops the accelerometer listener if registerSensor set one up, and does nothing otherwise.
     */
    public void unregisterSensor(){
        if(sensorManager !=null && sensor !=null && sensorListener !=null){
            sensorManager.unregisterListener(sensorListener,sensor);
        }
    }

    /**
     * Saves the pending camera photo path so that onCreate can restore it after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if(MainApplication.AppState.photoFile != null){
            outState.putString("file_path",MainApplication.AppState.photoFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A QR scan result is recognised first through zxing's parser. Every other request goes to the
     * camera, gallery or login branches. The OCR client is consulted last for every result, and
     * any script it returns is run in the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
        if (scanResult != null){
            // Null contents mean the scan was cancelled. A successful scan is stored in MMKV under
            // "ScanContent" rather than sent to the page directly.
            if (scanResult.getContents() ==null){
                ToastUtil.show("取消扫描");
            }else {
                String scanContent = scanResult.getContents();
                AppUtils.putMmkvValue(PublicWeb.this, getString(R.string.userdata), "ScanContent", scanContent);
            }
        }else{
            super.onActivityResult(requestCode,resultCode,data);
            // Request code 0 with RESULT_OK is treated as a camera capture into
            // AppState.photoFile. The image is compressed at the global imageQuality and passed to
            // AppUpload as a file URL string.
            if(requestCode == 0 && resultCode == RESULT_OK){
                if(MainApplication.AppState.photoFile != null) {
                    // Posted so that compression and the JavaScript call run on the main thread
                    // after this callback returns.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            File f = null;
                            try {
                                f = AppUtils.compressImage(PublicWeb.this, MainApplication.AppState.photoFile.getAbsolutePath(), MainApplication.AppState.photoFile.getName(), MainApplication.AppState.imageQuality);
                                if (f != null){
                                    AppUtils.callJs(url,"AppUpload('file://" + f.getAbsolutePath() + "')");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if(requestCode == PictureConfig.CHOOSE_REQUEST){
                // The gallery result is handled only when at least one item was picked. An empty
                // selection is ignored.
                List<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
                // 图片选择模式
                if(selectList != null && selectList.size() > 0)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            File f = null;
                            if (1 == selectList.size()){
                                LocalMedia media = selectList.get(0);
                                try {
                                    f = AppUtils.compressImage(PublicWeb.this, media.getRealPath(), media.getFileName(), MainApplication.AppState.imageQuality);
                                    if (f != null){
                                        AppUtils.callJs(url,"AppUpload('file://" + f.getAbsolutePath() + "')");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < selectList.size(); i++) {
                                    LocalMedia media = selectList.get(i);
                                    try {
                                        f = AppUtils.compressImage(PublicWeb.this, media.getRealPath(), media.getFileName(), MainApplication.AppState.imageQuality);
                                        // Images that fail to compress are left out, so the array
                                        // can be shorter than the selection.
                                        if (f != null){
                                            jsonArray.put("file://" + f.getAbsolutePath());
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                AppUtils.callJs(url,"AppUpload(" + jsonArray + ")");
                            }
                        }
                    });
                }
            }else if (requestCode == 100 && resultCode == RESULT_OK) {
                if(data != null) {
                    String path = data.getStringExtra("videoPath");
                }

            } else if (requestCode == 11101) {
                // Request code 11101 goes to ActivityResultHelper with a LoginHelper callback
                // bound to this activity.
                ActivityResultHelper.handle(requestCode,resultCode,data,new LoginHelper.LoginCallback(PublicWeb.this));
            }
        }
        String ocrScript = OcrClient.onActivityResult(requestCode, resultCode);
        if (ocrScript != null) {
            AppUtils.callJs(url, ocrScript);
        }
    }

    /**
     * super.onBackPressed is not called, so back never closes the page by default. It closes an
     * open drawer, or calls FallbackHandler.finishTop(1) when IsSkid is "1". The login-page check
     * below runs after either branch.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isOpen()){
            drawerLayout.close();
        }else{
            if("1".equals(skidEnabled)){
                FallbackHandler.finishTop(1);
            }
        }
        if("user-login".equals(url)){
            // Double-press to leave on the login page. A press at 0 ms shows the toast, a press at
            // 1500 ms goes to the home screen, and a press at 2500 ms would show the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtil.show("再按一次退出程序");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                finish();
            }
        }
    }

    /**
     * Adds this visible span in whole seconds to the page's dwellTime entry in the "BuriedPoint"
     * record, keeping count and last. It then sends the record text read at the start, before this
     * span is added. Nothing happens if no record exists, and a page without an entry is not
     * added.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Both times are truncated to seconds before subtracting. A resume at 10 900 ms and a stop
        // at 12 100 ms counts as 12 − 10 = 2 seconds.
        long exitTime = (System.currentTimeMillis()/1000) - (resumeTime/1000);
        AnalyticsTracker.log(String.valueOf(exitTime));
        String data = (String) AppUtils.getMmkvValue(PublicWeb.this, getString(R.string.userdata), "BuriedPoint", AppUtils.StorageType.String);
        if(!"".equals(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject newObj = new JSONObject();
                if (jsonObject.has(url)) {
                    String dataString = jsonObject.getString(url);
                    // The stored entry is parsed from its text form. A missing count throws
                    // JSONException, which skips both the update and the send.
                    JSONObject old = new JSONObject(dataString);
                    int count = old.getInt("count");
                    String last = old.optString("last");
                    newObj.put("count", count);
                    newObj.put("last", last);
                    if (!old.has("dwellTime")) {
                        newObj.put("dwellTime", exitTime);
                        jsonObject.put(url, newObj);
                        AppUtils.putMmkvValue(PublicWeb.this, getString(R.string.userdata), "BuriedPoint", jsonObject.toString());
                    } else if (old.has("dwellTime")) {
                        // Dwell time accumulates across visits. A stored 30 plus a span of 5
                        // writes 35.
                        exitTime += old.getLong("dwellTime");
                        newObj.put("dwellTime", exitTime);
                        jsonObject.put(url, newObj);
                        AppUtils.putMmkvValue(PublicWeb.this, getString(R.string.userdata), "BuriedPoint", jsonObject.toString());
                    }
                }
                AnalyticsTracker.getTracker("BuriedPoint").send(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Calls OnStart() in the page on every start, including each return after onStop.
        AppUtils.callJs(url,"OnStart()");
    }

    /**
     * Reads the callback name from {"MethodName":"..."} and registers the accelerometer at
     * SENSOR_DELAY_UI. If parsing fails, the previous method name is kept. Devices without an
     * accelerometer register nothing.
     */
    public void registerSensor(String rule){
        try {
            JSONObject jsonObject = new JSONObject(rule);
            sensorMethodName = jsonObject.getString("MethodName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(sensorManager != null && sensor != null && sensorListener != null){
            sensorManager.registerListener(sensorListener,sensor, SensorManager.SENSOR_DELAY_UI);//注册监听
        }
    }
    /**
     * One-shot location listener. The first fix calls locationMethod with longitude and then
     * latitude as quoted strings, for example setPos('116.4','39.9'), and then removes itself so
     * that no further updates reach the page.
     */
    public final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            AppUtils.callJs(url,locationMethod + "('" + location.getLongitude() + "','" + location.getLatitude() + "')");
            //删除掉用于监听的类
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }
        public void onProviderDisabled(String provider) {
            AnalyticsTracker.log("onProviderDisabled:"+provider);
        }
        public void onProviderEnabled(String provider) {
            AnalyticsTracker.log("onProviderEnabled:"+provider);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            AnalyticsTracker.log("onStatusChanged:"+provider);
        }
    };

    /**
     * Turns rightText1 into a button from {"ButtonTitle","FontSize","TitleColor"}. FontSize must
     * parse as a float, in sp, and TitleColor must be a colour that Color.parseColor accepts. A
     * missing key is rethrown as RuntimeException on the UI thread.
     */
    public void showRightButton(String json){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String buttonTitle = jsonObject.getString("ButtonTitle");
                    String fontSize = jsonObject.getString("FontSize");
                    String titleColor = jsonObject.getString("TitleColor");
                    rightText1.setText(buttonTitle);
                    rightText1.setTextSize(Float.parseFloat(fontSize));
                    rightText1.setTextColor(Color.parseColor(titleColor));
                    rightText1.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_publicweb;
    }

    /**
     * Code 1 (camera) and code 2 (audio) need every permission granted. Code 1 then opens the
     * camera into AppState.photoFile through the FileProvider authority, and code 2 only reports a
     * denial. Codes 3 and 4 check only the first result and retry the location request or the
     * phone call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            for (int i=0; i<grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show("应用需要您授权拍照");
                    return;
                }
            }
            // 当授权通过时
            AppUtils.openCamera(PublicWeb.this, MainApplication.AppState.photoFile.getPath(), getString(R.string.authorities));
        } else if (requestCode == 2 && grantResults.length > 0) {
            for (int i=0; i<grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show("授权失败无法启动录音功能!");
                    return;
                }
            }
        }else if (requestCode == 3 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 当授权通过时
                requestLocation(locationMethod);
            }
        }else if (requestCode == 4 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 当授权通过时
                SystemUtils.callPhone(PublicWeb.this,phoneNumber);
            }
        }
    }

    /**
     * A back key press while music is marked as playing requests audio focus and finishes the
     * page. The default key handling still runs afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AnalyticsTracker.log(String.valueOf(MainApplication.AppState.musicPlaying));
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MainApplication.AppState.musicPlaying) {
                requestAudioFocus();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * XPopup's asConfirm takes the cancel text before the confirm text, which is why cancelTitle
     * is passed first. The final false keeps the cancel button. Confirm runs action as page
     * JavaScript, cancel does nothing, and the back key cannot dismiss the dialog.
     */
    public void showConfirmDialog(String title,String msg,String okTitle,String cancelTitle,String action){
        new XPopup.Builder(PublicWeb.this)
                .dismissOnBackPressed(false).asConfirm(title, msg, cancelTitle, okTitle, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.callJs(url,action);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                },false).show();

    }

    /**
     * clickClose "1" lets the back key dismiss the popup, and any other value blocks it. maskColor
     * is hex without '#', for example "66000000". All raw strings are also passed to CustomPopup.
     */
    public void showCustomPopup(String pageId,String clickClose,String widthRatio,String heightRatio,String maskColor){
        boolean isCancel = false;
        if ("0".equals(clickClose)){
            isCancel = false;
        }else{
            if ("1".equals(clickClose)){
                isCancel = true;
            }
        }
        new XPopup.Builder(PublicWeb.this).dismissOnBackPressed(isCancel)
                .shadowBgColor(Color.parseColor("#" + maskColor))
                .asCustom(new CustomPopup(PublicWeb.this,pageId,clickClose,widthRatio,heightRatio,maskColor)).show();
    }

    public void closeActivity(){
        PublicWeb.this.finish();
    }

    public void closeDrawer(){
        if (drawerLayout.isOpen()){
            drawerLayout.close();
        }
    }

    /**
     * Posts to the UI thread so it may be called from any thread.
     */
    public void setTitleText(String text){
        runOnUiThread(() -> titleText.setText(text));
    }

    /**
     * "1" reloads this page's WebView on the UI thread. Any other value shows the refresh popup
     * for this url, which neither outside touches nor the back key can dismiss.
     */
    public void handleRefresh(String action){
        if ("1".equals(action)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebView) MainApplication.AppState.pageMap.get(url + MainApplication.AppState.counter)).reload();
                }
            });
        }else{
            new XPopup.Builder(this)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .hasShadowBg(false)
                    .animationDuration(300)
                    .borderRadius(10.0f)
                    .asCustom(new CoustomRefreshPopup(PublicWeb.this,url)).show();
        }
    }

    /**
     * Stores the JavaScript callback name, then either requests fine location permission with code
     * 3, which onRequestPermissionsResult retries, or starts network-provider updates every 1000
     * ms or 1 m. The listener stops after the first fix. If the network provider is off, the
     * location settings screen opens and the request is not repeated on return.
     */
    public void requestLocation(String action){
        locationMethod = action;
        int checkPermissionResult = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) { //没有授权,则申请授权
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},3);
        } else {
            //获得权限之后的代码
            LocationManager locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
            }else{
                Intent intent=new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }
    }

}
