package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.hjq.bar.TitleBar;
import com.hjq.bar.OnTitleBarListener;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;

import java.lang.ref.WeakReference;

public class MiniAppFragment extends BaseFragment {

    public String url = null, statusBarStyle = null, title = null, navBarStyle = null, navBackColor = null, titleColor = null, backFunName = "", appId = "";
    public WebView webView;
    public TitleBar titleBar;
    public String[] navBackColors = null, titleColors = null;
    public FrameLayout containerLayout;
    public View rootView;
    public int statusFlag;
    public boolean hasBackFun = false;

    @Override
    public int getLayoutId() {
        return R.layout.mini_local_fragment;
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        com.gyf.immersionbar.ImmersionBar.with(this)
                .p0(false)
                .O(false)
                .Q(R.color.white)
                .G();
    }

    /**
     * 初始化Web。
     */
    @Override
    public void initWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        //支持JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //设置支持获取地理位置
        webView.getSettings().setGeolocationEnabled(true);
        //设置允许DOM存储
        webView.getSettings().setDomStorageEnabled(true);
        //设置支持跨域访问
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        //设置支持本地文件访问
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        //设置支持js自动弹开页面
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {});

        //添加js交互函数对象
        Activity activity = new WeakReference<>(getActivity()).get();
        if (activity != null) {
            MiniAppBridge MiniAppBridge = new MiniAppBridge(activity, activity, webView);
            webView.addJavascriptInterface(MiniAppBridge, "Func");
        }

        if(1 == MainApplication.SessionState.sessionCount){
            MainApplication.SessionState.sessionMap.put(url, webView);
            MainApplication.SessionState.sessionItems.add(url);
        }else{
            MainApplication.SessionState.sessionMap.put(appId, webView);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        loadHtmlData();
    }

    // 滚动时渐变标题栏背景色并切换文字颜色
    public void updateTitleBarOnScroll() {
        // 判断API版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 监听WebView的滚动事件
            webView.setOnScrollChangeListener(new WebView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY <= 600) {
                        // 滚动距离不超过600，按比例渐变背景色
                        titleBar.setBackgroundColor(ColorUtils.blendARGB(0, Color.parseColor(navBackColors[1]), ((float) scrollY / 600)));
                        if (scrollY == 0) {
                            if ("".equals(titleColors[0])) {
                                titleBar.setTitleColor(Color.BLACK);
                                if (1 != MainApplication.SessionState.sessionCount) {
                                    titleBar.getLeftIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                }
                            } else {
                                if (titleColors.length == 1) {
                                    titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                                    if (1 != MainApplication.SessionState.sessionCount) {
                                        titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else if (titleColors.length == 2) {
                                    titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                                    if (1 != MainApplication.SessionState.sessionCount) {
                                        titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        }

                    } else {
                        // 滚动距离超过600，使用完整背景色
                        titleBar.setBackgroundColor(ColorUtils.blendARGB(0, Color.parseColor(navBackColors[1]), 1));
                        if ("".equals(titleColors[0])) {
                            titleBar.setTitleColor(Color.BLACK);
                            if(1 != MainApplication.SessionState.sessionCount){
                                titleBar.getLeftIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                            }
                        } else {
                            if (titleColors.length == 1) {
                                titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                                if(1 != MainApplication.SessionState.sessionCount){
                                    titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                                }
                            } else if (titleColors.length == 2) {
                                titleBar.setTitleColor(Color.parseColor(titleColors[1]));
                                if(1 != MainApplication.SessionState.sessionCount){
                                    titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[1]), PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mini_local_fragment, container, false);
            webView = rootView.findViewById(R.id.webview);
            titleBar = rootView.findViewById(R.id.title_bar);
            containerLayout = rootView.findViewById(R.id.fl_mini_fg);
        }

        appId = MainApplication.SessionState.sessionUser;

        // 标题栏默认样式
        titleBar.setTitle("").setTitleSize(16).setTitleColor(Color.BLACK);
        titleBar.setBackgroundColor(Color.WHITE);

        com.gyf.immersionbar.ImmersionBar.with(requireActivity()).q0(true).G();

        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("Url");
            statusBarStyle = bundle.getString("preferredStatusBarStyle");
            title = bundle.getString("title");
            navBarStyle = bundle.getString("navBarStype");
            navBackColor = bundle.getString("navBackColor");
            titleColor = bundle.getString("titleColor");
            if(1 == MainApplication.SessionState.sessionCount){
                titleBar.setLeftIcon(null);
            }else{
                titleBar.setLeftIcon(R.drawable.icon_back);
            }
            if (!"".equals(navBackColor)) {
                navBackColors = navBackColor.split(",");
            }
            if (!"".equals(titleColor)) {
                titleColors = titleColor.split(",");
            }
            if(bundle.containsKey("backFun")){
                backFunName = bundle.getString("backFun");
                hasBackFun = true;
            } else {
                hasBackFun = false;
            }

            if(bundle.containsKey("isBack")){
                if("0".equals(bundle.getString("isBack"))){
                    MainApplication.SessionState.sessionValid = false;
                }else{
                    MainApplication.SessionState.sessionValid = true;
                }
            } else {
                MainApplication.SessionState.sessionValid = true;
            }
        }

        if (getActivity() != null) {
            if ("lightContent".equals(statusBarStyle)) {
                com.gyf.immersionbar.ImmersionBar.with(getActivity()).q0(false).G();
            } else {
                com.gyf.immersionbar.ImmersionBar.with(getActivity()).q0(true).G();
            }
        }

        initWebView();

        initTitleBar();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 通知小程序页面已启动
        JsInvoker.invoke(appId, "MiniAppOnStart()");
    }

    public final void initTitleBar() {
        titleBar.setTitle(title);

        // switch显示对应样式
        if ("2".equals(navBarStyle)) {
            titleBar.setBackgroundColor(Color.parseColor(navBackColors[0]));
            updateTitleBarOnScroll();
        } else if ("1".equals(navBarStyle)) {
            // 按配置设置标题栏背景色与文字颜色
            if (navBackColors != null && titleColors != null) {
                titleBar.setBackgroundColor(Color.parseColor(navBackColors[0]));
                if(1 != MainApplication.SessionState.sessionCount){
                    titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                }
                if (!"".equals(titleColors[0])) {
                    titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                    if(1 != MainApplication.SessionState.sessionCount){
                        titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            // WebView顶部留出标题栏与状态栏的高度
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
            params.setMargins(0, com.ralbetro.creator.tool.AppUtils.dpToPx(requireActivity(), 50.0F) + com.ralbetro.creator.tool.AppUtils.getStatusBarHeight(Resources.getSystem()), 0, 0);
            webView.setLayoutParams(params);

        } else if ("0".equals(navBarStyle)) {
            titleBar.setVisibility(View.GONE);
        }

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                if(getActivity() != null){
                    if(!hasBackFun){
                        getActivity().finish();
                        return;
                    }
                }
                if(hasBackFun){
                    JsInvoker.invoke(getAppId(MiniAppFragment.this), backFunName);
                }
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
    }

    /**
     * 初始化加载h5离线包
     */
    public void loadHtmlData() {
        Context context = getActivity();
        if (context == null) {
            FallbackHandler.onActivityMissing();
            return;
        }
        String filePath = "file://" + context.getExternalFilesDir(null).getPath() + "/MiniApp/"+MainApplication.SessionState.sessionId + "/";

        // 按模式选择要加载的页面文件
        if(1 == MainApplication.SessionState.sessionCount){
            String htmlData = com.ralbetro.creator.tool.AppUtils.readFileText(context.getExternalFilesDir(null).getPath() + "/MiniApp/"+MainApplication.SessionState.sessionId + "/" + url + ".html");
            webView.loadDataWithBaseURL(filePath, htmlData, "text/html", "UTF-8", "");
        }else{
            String htmlData = com.ralbetro.creator.tool.AppUtils.readFileText(context.getExternalFilesDir(null).getPath() + "/MiniApp/"+MainApplication.SessionState.sessionId + "/" + appId + ".html");
            webView.loadDataWithBaseURL(filePath, htmlData, "text/html", "UTF-8", "");
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public static MiniAppFragment newInstance() {
        MiniAppFragment fragment = new MiniAppFragment();
        return fragment;
    }

    public void reloadPage() {
        if (webView != null) {
            loadHtmlData();
        }
    }

    public static String getAppId(MiniAppFragment miniAppFragment){
        return miniAppFragment.appId;
    }
}
