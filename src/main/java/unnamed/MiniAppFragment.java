/*
 * Shows one page of a locally stored HTML mini app in a fragment: a WebView under a title bar that
 * can be styled. onCreateView reads the page settings from the fragment arguments and sets the
 * status bar. It then calls initWebView, which configures the WebView, registers it in the host's
 * shared page map and loads the HTML file, and after that initTitleBar applies the navigation bar
 * style. State is split by host: a HalfAppActivity uses MainApplication.CacheState, and any other
 * activity uses MainApplication.SessionState. pageIndex separates the app's root page (0) from a
 * pushed page (above 0), which changes the file loaded, the registry keys and the back icon.
 */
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

import androidx.core.graphics.ColorUtils;

import com.hjq.bar.TitleBar;
import com.hjq.bar.OnTitleBarListener;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MiniAppFragment extends BaseFragment {

    /**
     * navBackColor and titleColor are comma-separated colour lists that are split into
     * navBackColors and titleColors. backFunName is the script run on a left click when hasBackFun
     * is set. appId is the root page name, taken from the host state.
     */
    public String url = null, statusBarStyle = null, title = null, navBarStyle = null, navBackColor = null, titleColor = null, backFunName = "", appId = "";
    public WebView webView;
    public TitleBar titleBar;
    public String[] navBackColors = null, titleColors = null;
    public FrameLayout containerLayout;
    public View rootView;
    /**
     * Must be set before onCreateView runs, because the back icon, the registry keys and the
     * loaded file all depend on it.
     */
    public int pageIndex;
    public boolean hasBackFun = false;

    @Override
    public int getLayoutId() {
        return R.layout.mini_local_fragment;
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        com.gyf.immersionbar.ImmersionBar.with(this)
                .statusBarColorTransformEnable(false)
                .keyboardEnable(false)
                .navigationBarColor(R.color.white)
                .init();
    }

    /**
     * 初始化Web。
     */
    @Override
    public void initWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Overview mode together with a wide viewport lets the page's viewport settings decide the
        // layout width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        //支持JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //设置支持获取地理位置
        webView.getSettings().setGeolocationEnabled(true);
        //设置允许DOM存储
        webView.getSettings().setDomStorageEnabled(true);
        //本地页面不可跨域访问，也不可由脚本读取其他本地文件
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //设置支持本地文件访问
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        //设置支持js自动弹开页面
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {});

        //添加js交互函数对象
        Activity activity = new WeakReference<>(getActivity()).get();
        if (activity != null) {
            // Page scripts reach the bridge under the name Func. It is only added while the
            // fragment is attached to an activity.
            webView.addJavascriptInterface(new MiniAppBridge(activity, activity, webView), "Func");
        }

        // 页面按宿主登记（全屏 SessionState、半屏 CacheState）：tab 页按 url，推入的页面按页面名和层数
        boolean half = activity instanceof HalfAppActivity;
        // The map lets other code look up this page's WebView by key.
        Map pages = half ? MainApplication.CacheState.cacheMap : MainApplication.SessionState.sessionMap;
        if(pageIndex > 0){
            // A pushed page is keyed by its url, and the url is also appended to the host's
            // ordered list of pushed pages.
            pages.put(url, webView);
            (half ? MainApplication.CacheState.entries : MainApplication.SessionState.sessionItems).add(url);
        }else{
            pages.put(appId, webView);
            // The root page is also stored under the current count as a string; for example, a
            // count of 2 gives the key "2".
            pages.put(String.valueOf(half ? MainApplication.CacheState.loadCount : MainApplication.SessionState.sessionCount), webView);
        }

        // Setting a WebViewClient keeps link loads inside this WebView. Each override only calls
        // super.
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
        // Loading comes last, so the bridge and the client are already in place for the first page
        // load.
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
                    // The background fades in over the first 600 px. For example, scrollY 300
                    // gives 300/600 = 0.5, halfway between transparent and navBackColors[1].
                    if (scrollY <= 600) {
                        // 滚动距离不超过600，按比例渐变背景色
                        titleBar.setBackgroundColor(ColorUtils.blendARGB(Color.TRANSPARENT, Color.parseColor(navBackColors[1]), ((float) scrollY / 600)));
                        // The title colour is reset only at the exact top. Between 1 and 600 px,
                        // the text keeps whatever colour it had last.
                        if (scrollY == 0) {
                            // A missing or empty first colour falls back to black. The left icon
                            // is tinted only on the root page, because pushed pages have no left
                            // icon.
                            if (titleColors == null || "".equals(titleColors[0])) {
                                titleBar.setTitleColor(Color.BLACK);
                                if (pageIndex == 0) {
                                    titleBar.getLeftIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                                }
                            } else {
                                if (titleColors.length == 1) {
                                    titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                                    if (pageIndex == 0) {
                                        titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else if (titleColors.length == 2) {
                                    titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                                    if (pageIndex == 0) {
                                        titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        }

                    } else {
                        // 滚动距离超过600，使用完整背景色
                        titleBar.setBackgroundColor(ColorUtils.blendARGB(Color.TRANSPARENT, Color.parseColor(navBackColors[1]), 1));
                        // Past 600 px the bar is fully opaque. With two title colours the second
                        // one is used; with one colour, that colour is used.
                        if (titleColors == null || "".equals(titleColors[0])) {
                            titleBar.setTitleColor(Color.BLACK);
                            if(pageIndex == 0){
                                titleBar.getLeftIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                            }
                        } else {
                            if (titleColors.length == 1) {
                                titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                                if(pageIndex == 0){
                                    titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                                }
                            } else if (titleColors.length == 2) {
                                titleBar.setTitleColor(Color.parseColor(titleColors[1]));
                                if(pageIndex == 0){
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
        // The view tree is inflated only once, so a recreated view reuses the same WebView and
        // title bar.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mini_local_fragment, container, false);
            webView = rootView.findViewById(R.id.webview);
            titleBar = rootView.findViewById(R.id.title_bar);
            containerLayout = rootView.findViewById(R.id.fl_mini_fg);
        }

        // The root page name is read from the host's state each time the view is created.
        appId = getActivity() instanceof HalfAppActivity ? MainApplication.CacheState.page : MainApplication.SessionState.sessionPage;

        // 标题栏默认样式
        titleBar.setTitle("").setTitleSize(16).setTitleColor(Color.BLACK);
        titleBar.setBackgroundColor(Color.WHITE);

        com.gyf.immersionbar.ImmersionBar.with(requireActivity()).statusBarDarkFont(true).init();

        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("Url");
            statusBarStyle = bundle.getString("preferredStatusBarStyle");
            title = bundle.getString("title");
            navBarStyle = bundle.getString("navBarStype");
            navBackColor = bundle.getString("navBackColor");
            titleColor = bundle.getString("titleColor");
            // Pushed pages show no left icon, and the root page shows the back icon.
            if(pageIndex > 0){
                titleBar.setLeftIcon(null);
            }else{
                titleBar.setLeftIcon(R.drawable.icon_back);
            }
            if (!"".equals(navBackColor)) {
                // For example, "#FFFFFF,#000000" gives two entries. Index 0 is the starting colour
                // and index 1 is the colour after scrolling.
                navBackColors = navBackColor.split(",");
            }
            if (!"".equals(titleColor)) {
                titleColors = titleColor.split(",");
            }
            // hasBackFun depends only on whether the key is present, not on its value.
            if(bundle.containsKey("backFun")){
                backFunName = bundle.getString("backFun");
                hasBackFun = true;
            } else {
                hasBackFun = false;
            }

            if(bundle.containsKey("isBack")){
                // Only the value "0" turns back off. Any other value, or no key at all, turns it
                // on, and the choice is stored in the host state.
                if("0".equals(bundle.getString("isBack"))){
                    setBackEnabled(false);
                }else{
                    setBackEnabled(true);
                }
            } else {
                setBackEnabled(true);
            }
        }

        if (getActivity() != null) {
            // "lightContent" gives light status bar text, and any other value gives dark text.
            if ("lightContent".equals(statusBarStyle)) {
                com.gyf.immersionbar.ImmersionBar.with(getActivity()).statusBarDarkFont(false).init();
            } else {
                com.gyf.immersionbar.ImmersionBar.with(getActivity()).statusBarDarkFont(true).init();
            }
        }

        // initWebView must run before initTitleBar, because style "1" changes the WebView's layout
        // params.
        initWebView();

        initTitleBar();

        return rootView;
    }

    @Override
    public void onStart() {
        // Tells the root page's script, looked up by appId, that the fragment has started.
        super.onStart();
        // 通知小程序页面已启动
        JsBridge.evaluate(appId, "MiniAppOnStart()");
    }

    public final void initTitleBar() {
        titleBar.setTitle(title);

        // switch显示对应样式
        if ("2".equals(navBarStyle)) {
            // Style "2" starts with the first background colour, and the scroll listener then
            // fades towards the second.
            titleBar.setBackgroundColor(Color.parseColor(navBackColors[0]));
            updateTitleBarOnScroll();
        } else if ("1".equals(navBarStyle)) {
            // 按配置设置标题栏背景色与文字颜色
            if (navBackColors != null && titleColors != null) {
                // Style "1" uses fixed colours. Both colour lists must be present before any
                // colour is applied.
                titleBar.setBackgroundColor(Color.parseColor(navBackColors[0]));
                if(pageIndex == 0 && !"".equals(titleColors[0])){
                    titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                }
                if (!"".equals(titleColors[0])) {
                    titleBar.setTitleColor(Color.parseColor(titleColors[0]));
                    if(pageIndex == 0){
                        titleBar.getLeftIcon().setColorFilter(Color.parseColor(titleColors[0]), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            // WebView顶部留出标题栏与状态栏的高度
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
            // The top margin is 50 dp plus the status bar height. For example, 150 px plus a 72 px
            // status bar gives 222 px, which keeps the content below the bar that sits over the
            // WebView.
            params.setMargins(0, com.ralbetro.creator.tool.AppUtils.dpToPx(requireActivity(), 50.0F) + com.ralbetro.creator.tool.AppUtils.getStatusBarHeight(Resources.getSystem()), 0, 0);
            webView.setLayoutParams(params);

        } else if ("0".equals(navBarStyle)) {
            // Style "0" hides the bar. Any other unmatched value keeps the default white bar with
            // black text.
            titleBar.setVisibility(View.GONE);
        }

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                // With no back function, the left click finishes the host activity. When a back
                // function is set, that script is run on the root page instead.
                if(getActivity() != null){
                    if(!hasBackFun){
                        getActivity().finish();
                        return;
                    }
                }
                if(hasBackFun){
                    JsBridge.evaluate(appId, backFunName);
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
            // Without an activity there is no file directory to read, so every page is closed with
            // a warning.
            FallbackHandler.finishAllWithWarning();
            return;
        }
        // The folder is <external files>/MiniApp/<CacheState.name or sessionId>/.
        String dir = context.getExternalFilesDir(null).getPath() + "/MiniApp/" + (context instanceof HalfAppActivity ? MainApplication.CacheState.name : MainApplication.SessionState.sessionId) + "/";
        String filePath = "file://" + dir;

        // 按模式选择要加载的页面文件
        if(pageIndex > 0){
            // A pushed page reads <dir><url>.html; for example, url "detail" reads detail.html.
            // The root page reads <dir><appId>.html.
            String htmlData = com.ralbetro.creator.tool.AppUtils.readFileText(dir + url + ".html");
            webView.loadDataWithBaseURL(filePath, htmlData, "text/html", "UTF-8", "");
        }else{
            String htmlData = com.ralbetro.creator.tool.AppUtils.readFileText(dir + appId + ".html");
            webView.loadDataWithBaseURL(filePath, htmlData, "text/html", "UTF-8", "");
        }
    }

    /** 推入的页面能否用返回键关闭（页面配置 isBack） */
    public void setBackEnabled(boolean enabled) {
        if (getActivity() instanceof HalfAppActivity) {
            // The back setting goes to the state of the host that owns this page, so half-screen
            // and full-screen apps keep separate flags.
            MainApplication.CacheState.backEnabled = enabled;
        } else {
            MainApplication.SessionState.sessionBackEnabled = enabled;
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public static MiniAppFragment newInstance() {
        // No arguments or pageIndex are set here; the caller supplies both before the view is
        // created.
        MiniAppFragment fragment = new MiniAppFragment();
        return fragment;
    }

    public void reloadPage() {
        // The null check means a reload only happens once onCreateView has created the WebView.
        if (webView != null) {
            loadHtmlData();
        }
    }
}
