/*
 * Hosts the main screen: a bottom tab bar built from a JSON array of tab configs, up to four
 * content frames that each hold one tab's web fragment, and a start-edge drawer whose WebView
 * shows stored or bundled HTML. onCreate first reopens any pending or running page recorded in
 * MainApplication.AppState. It then calls initViews before initTabs, because building the tabs
 * writes into the bottom bar and frames that initViews binds. initTabs starts a background fetch
 * of user config, page config and app status; their callbacks store results in MMKV and may
 * download SDK files into the Web folder under external files, the folder that tab icons and the
 * drawer's base URL are read from.
 */
package com.ralbetro.creator.actitivy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.lxj.xpopup.XPopup;
import com.ralbetro.creator.R;
import com.ralbetro.creator.customView.CustomPopup;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.BGABadgeLinearLayout;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.tool.drawerUtils.DrawerConfig;
import com.ralbetro.creator.tool.drawerUtils.DrawerLayout;
import com.ralbetro.creator.web.PublicWeb;
import com.ralbetro.creator.web.WebActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppCheckRequest;
import unnamed.BackgroundExecutor;
import unnamed.DownloadListener;
import unnamed.FallbackHandler;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.HttpMethod;
import unnamed.HttpRequestBase;
import unnamed.ImageHelper;
import unnamed.JsBridge;
import unnamed.PageStatsReporter;
import unnamed.PagesRequest;
import unnamed.RequestApi;
import unnamed.RequestInterceptor;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import unnamed.ToastUtil;
import unnamed.UserConfigRequest;
import unnamed.WebModuleFragment;
import unnamed.WebPageFragment;

public class MainActivity extends ParentActivity{

    /**
     * Position in tabConfigs of the highlighted tab. selectTab reads it to restore the previous
     * tab's normal icon and text color before overwriting it, and a click on this same index is
     * ignored.
     */
    public int selectedIndex = 0;
    /**
     * Fragments in tab order, so entry i belongs to tabConfigs entry i; onRestart picks one from
     * here by the shared selected index.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Id of the page last loaded into the drawer, passed to pageStatsReporter when that page
     * finishes loading.
     */
    public String currentPageId;
    //记录当前被点中的tab图标和title
    public ImageView selectedIcon;

    /**
     * Together with selectedIcon, this is null until the first selectTab call and then always
     * points at the highlighted tab's views.
     */
    public TextView selectedText;

    public LinearLayout bottomBar;
    /**
     * Frames for tabs 0 to 3 (R.id.content to content4); selectTab shows one of them and hides the
     * other three, so a fifth tab or later gets no frame of its own.
     */
    public android.widget.FrameLayout contentFrame1;

    public android.widget.FrameLayout contentFrame2;

    public android.widget.FrameLayout contentFrame3;

    public android.widget.FrameLayout contentFrame4;
    public DrawerLayout drawerLayout;
    public ConstraintLayout drawerContent;
    public WebView drawerWebView;

    /**
     * Parsed tab list; each entry is read for Url, Icon, Icon1, TextInfo, TextColor and
     * TextColorSelect, optionally ShowTitle, and, for the first entry only, BgColor.
     */
    public JSONArray tabConfigs;
    /**
     * One badge view per tab in tab order, looked up by hideBadge and setBadgeCount with a tab
     * position parsed from a string.
     */
    public final ArrayList<BGABadgeLinearLayout> badgeViews = new ArrayList<>();
    /**
     * True from a successful startImageHelper until the next stopImageHelper, so repeated resume
     * or pause calls neither start nor stop the helper twice.
     */
    public boolean helperRunning = false;
    public ImageHelper imageHelper;

    /**
     * Created in onCreate before initViews, because the drawer's WebViewClient calls it whenever a
     * page finishes loading.
     */
    public PageStatsReporter pageStatsReporter = null;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show the hint rather than exit.
     */
    public long lastBackPressTime = 0;
    @Override
    public void onRestart() {
        super.onRestart();
        // A shared selected index other than -1 asks for that tab's fragment to be put back into
        // the first content frame; resetting it to -1 makes this happen once per request.
        if(MainApplication.AppState.selectedIndex != -1){
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragments.get(MainApplication.AppState.selectedIndex)).commit();
            MainApplication.AppState.selectedIndex = -1;
        }
    }
    /**
     * 初始化主界面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String theme_color = MainApplication.AppState.statusBarColors.get("0");
        FallbackHandler.push(this);
        // A URL queued while waiting is opened first: values starting with http go to WebActivity,
        // anything else to PublicWeb, and only the PublicWeb path increments the shared counter.
        // The flag is cleared before the start so the jump happens once.
        if(MainApplication.AppState.isWaiting){
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            if(MainApplication.AppState.pendingUrl.startsWith("http")){
                intent.setClass(this, WebActivity.class);
            }else{
                intent.setClass(this, PublicWeb.class);
                MainApplication.AppState.counter++;
            }
            bundle.putString("Url", MainApplication.AppState.pendingUrl);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.AppState.isWaiting = false;
            startActivity(intent);
        }
        imageHelper = ImageHelper.create(this);
        //全网页变灰
        if("1".equals((String) AppUtils.getMmkvValue(this, getString(R.string.userdata), "GreyAllPages", AppUtils.StorageType.String))){
            AppUtils.setGrayscale(this);
        }
        pageStatsReporter = new PageStatsReporter(this, getResources().getString(R.string.server_url), getString(R.string.application_name), getString(R.string.app_template));

        // initViews must come first: it binds the frames, bottom bar and drawer that initTabs
        // fills and selectTab toggles.
        initViews();
        initTabs();
        //打开待定页面
        openPendingPage();
        //如果有页面在运行，就返回到那个页面
        if(MainApplication.AppState.isRunning) {
            Intent i = new Intent();
            i.putExtra("Url", MainApplication.AppState.currentUrl);
            i.setClass(this, PublicWeb.class);
            MainApplication.AppState.counter++;
            startActivity(i);
        }

        //测试
        HttpClient.get(this).api(new RequestApi() {
            @Override
            public String getApi() {
                return getString(R.string.test_request_url);
            }
        })
                .request(new HttpCallback() {
                    @Override
                    public void onFail(final Exception e) {
                    }

                    @Override
                    public void onSucceed(final Object result){

                    }
                });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startImageHelper in onResume, so the helper runs only while the activity is
        // in the foreground.
        stopImageHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        startImageHelper();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clears the shared first-focus flag the first time the window gains focus; later focus
        // changes find it already false.
        if (hasFocus && MainApplication.AppState.firstFocus) {
            MainApplication.AppState.firstFocus = Boolean.FALSE;
        }
    }

    /**
     * 加载远程配置
     */
    private void loadRemoteConfig() {
        // 加载用户配置
        new UserConfigRequest(this, getResources().getString(R.string.server_url), getString(R.string.userdata), getString(R.string.app_kind))
                .request(new UserConfigListener(this));
        // 加载页面配置
        new PagesRequest(this, getResources().getString(R.string.server_url))
                .request(new PagesListener(this));
        // 检查应用状态
        checkAppStatus();
    }

    /**
     * 初始化底部导航栏Tabs
     */
    public void initTabs() {
        String infoList;
        String DEFAULT_USER_ID = "31";
        // Tab configs come from one of two places: when the stored userId is exactly 31, the data
        // field of a bundled asset JSON; otherwise the info-list string saved in MMKV, which
        // UserConfigListener writes for every other user.
        if (DEFAULT_USER_ID.equals(AppUtils.getMmkvValue(this, getString(R.string.userdata), "userId", AppUtils.StorageType.String))) {
            String infoListJson = Function.readAssetText(this, getResources().getString(R.string.request_infolist_test));
            try {
                infoList = new JSONObject(infoListJson).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed asset leaves an empty string, which then fails to parse as an array
                // below, so no tabs are built.
                infoList = "";
            }
        } else {
            infoList = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), getResources().getString(R.string.request_infolist), AppUtils.StorageType.String);
        }

        // Rebuilt from scratch on each call because addTabFragment appends one entry per tab that
        // has a ShowTitle key.
        MainApplication.AppState.showTitles.clear();
        try {
            // For each entry the fragment is created and attached before its tab view is added; if
            // parsing fails part way, the tabs already added stay in place.
            tabConfigs = new JSONArray(infoList);
            for (int i = 0; i < tabConfigs.length(); i++) {
                JSONObject tabConfig = tabConfigs.getJSONObject(i);
                addTabFragment(i);
                addTabView(tabConfig, i);
                if (i == 0) {
                    // BgColor is stored without the leading #, e.g. FFFFFF becomes #FFFFFF before
                    // parsing.
                    bottomBar.setBackgroundColor(Color.parseColor("#" + tabConfig.getString("BgColor")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saves the title flags as a bracketed list with spaces removed, e.g. flags 0 and 1 become
        // [0,1]. An empty list is saved as [], which strips to an empty first flag; that is not 0,
        // so it takes the branch that fits system windows.
        AppUtils.putMmkvValue(this, getString(R.string.application_name), "showTitle", MainApplication.AppState.showTitles.toString().replace(" ", ""));
        String titles = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), "showTitle", AppUtils.StorageType.String);
        if (!"".equals(titles)) {
            // Only the first tab's flag is used at startup: 0 means the layout does not fit system
            // windows, any other value means it does.
            String isShow = titles.replace("[", "").replace("]", "").split(",")[0];
            if ("0".equals(isShow)) {
                com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.transparent).fitsSystemWindows(false).init();
            } else {
                com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.transparent).fitsSystemWindows(true).init();
            }
        } else {
            com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.transparent).fitsSystemWindows(false).init();
        }
        if (Function.isNetworkAvailable(this)) {
            // The remote fetch runs off the main thread and only when a network is available; the
            // tab list it returns is only stored, so the tabs built above come from the list saved
            // earlier.
            BackgroundExecutor.getExecutor().execute(() -> loadRemoteConfig());
        }
    }
    /**
     * 选择TAB
     */
    public final void selectTab(int index,ImageView imageView,TextView textView,boolean tabIndex){
        try {
            // When module page URLs exist, the first becomes the shared tab URL; a real tab click
            // overwrites it below with the tab's own Url.
            if(MainApplication.AppState.modulePageUrls.size()>0){
                MainApplication.AppState.tabUrl = MainApplication.AppState.modulePageUrls.get(0);
            }
            // View work is skipped once the activity is destroyed, since Glide.with throws for a
            // destroyed activity.
            if(!isDestroyed()) {
                // The selected look uses the Icon1 file and TextColorSelect; the normal look uses
                // Icon and TextColor. Both files are resolved under the Web folder of the app's
                // external files directory.
                Glide.with(MainActivity.this)
                        .load("file://" + MainActivity.this.getExternalFilesDir(null).getPath() + "/Web/" + tabConfigs.getJSONObject(index).getString("Icon1"))
                        .into(imageView);
                textView.setTextColor(Color.parseColor("#" + tabConfigs.getJSONObject(index).getString("TextColorSelect")));
                // 恢复之前的选项卡
                if (selectedIcon != null) {
                    Glide.with(MainActivity.this)
                            .load("file://" + MainActivity.this.getExternalFilesDir(null).getPath() + "/Web/" + tabConfigs.getJSONObject(selectedIndex).getString("Icon"))
                            .into(selectedIcon);
                    selectedText.setTextColor(Color.parseColor("#" + tabConfigs.getJSONObject(selectedIndex).getString("TextColor")));
                }
                selectedIndex = index;
                selectedIcon = imageView;
                selectedText = textView;
                // 显示对应的Fragment
                if (tabIndex) {
                    // tabIndex is false only for the initial highlight from addTabView, which
                    // changes icon and text but leaves the status bar and frames alone; a click
                    // passes true.
                    MainApplication.AppState.tabUrl = tabConfigs.getJSONObject(index).getString("Url");
                    // Per-tab colors and styles are keyed by the tab position as a string, e.g.
                    // "2" for the third tab.
                    String color = MainApplication.AppState.statusBarColors.get(index + "");
                    if (color != null) {
                        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor("#" + color).init();
                    } else {
                        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor(R.color.white).init();
                    }
                    String titles = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), "showTitle", AppUtils.StorageType.String);
                    if (!"".equals(titles)) {
                        // Takes this tab's flag from the stored list, e.g. [1,0,1] with index 1
                        // gives 0, so the layout does not fit system windows. An index past the
                        // end of the list throws, is caught below, and leaves the frames
                        // unchanged.
                        String isShow = titles.replace("[", "").replace("]", "").split(",")[index];
                        if ("0".equals(isShow)) {
                            com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.transparent).fitsSystemWindows(false).init();
                        } else {
                            com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.transparent).fitsSystemWindows(true).init();
                        }
                    }
                    // 页面设置的状态栏颜色与样式（SetStatusBarBgColor / SetStatusBarStyle）
                    if (color != null) {
                        // The page color is applied again after the fitting call, so the
                        // transparent color set there is replaced whenever this tab has a color.
                        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor("#" + color).init();
                    }
                    String style = (String) MainApplication.AppState.statusBarStyles.get(index + "");
                    if (style != null) {
                        // Any stored style other than lightContent asks for dark status-bar text.
                        com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(!"lightContent".equals(style)).init();
                    }

                    // Only indexes 0 to 3 have a frame; any other index changes the icon and
                    // status bar but shows and hides nothing.
                    switch (index) {
                        case 0:
                            contentFrame1.setVisibility(View.VISIBLE);
                            contentFrame2.setVisibility(View.GONE);
                            contentFrame3.setVisibility(View.GONE);
                            contentFrame4.setVisibility(View.GONE);
                            break;
                        case 1:
                            contentFrame1.setVisibility(View.GONE);
                            contentFrame2.setVisibility(View.VISIBLE);
                            contentFrame3.setVisibility(View.GONE);
                            contentFrame4.setVisibility(View.GONE);
                            break;
                        case 2:
                            contentFrame1.setVisibility(View.GONE);
                            contentFrame2.setVisibility(View.GONE);
                            contentFrame3.setVisibility(View.VISIBLE);
                            contentFrame4.setVisibility(View.GONE);
                            break;
                        case 3:
                            contentFrame1.setVisibility(View.GONE);
                            contentFrame2.setVisibility(View.GONE);
                            contentFrame3.setVisibility(View.GONE);
                            contentFrame4.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }
        }catch (Exception e){
            // Any failure, such as a missing key or a bad color string, is only logged, and the
            // steps after it in this call are skipped.
            e.printStackTrace();
        }
    }

    public void startImageHelper(){
        if(!helperRunning) {
            if (imageHelper != null) {
                // The listener decodes each reported HTML string into a bitmap and saves it; the
                // helper is started only when it exists and is not already running.
                imageHelper.setListener(new ImageHelper.ImageListener() {
                    @Override
                    public void onImage(String html) {
                        Bitmap bitmap = imageHelper.decodeBitmap(MainActivity.this, html);
                        try {
                            ImageHelper.saveBitmap(MainActivity.this, bitmap);
                        } catch (IOException e) {
                            // A save failure is only logged, so the helper keeps running for later
                            // images.
                            e.printStackTrace();
                        }
                    }
                });
                imageHelper.start();
                helperRunning = true;
            }
        }
    }

    public void stopImageHelper(){
        if(helperRunning){
            if(imageHelper!=null){
                // The flag is cleared only when a helper was actually stopped, keeping it in step
                // with startImageHelper.
                imageHelper.stop();
                helperRunning = false;
            }
        }
    }

    /**
     * Asks the server for the app state. On state code 1 the raw message is saved as SystemSet and
     * parsed: AppStatus 1 shows a notice dialog, and any other value refreshes the page SDK files
     * listed under PageSDK.
     */
    public final void checkAppStatus() {
        // 创建并执行AppCheckRequest
        new AppCheckRequest(this,getResources().getString(R.string.server_url), getString(R.string.application_name), getString(R.string.app_kind)).request(new AppCheckRequest.AppCheckCallback() {
            @Override
            public void onResult(String stateCode, String checkResult, String msg) {
                // 处理请求成功的逻辑
                if ("1".equals(stateCode)) {
                    AppUtils.putMmkvValue(MainActivity.this, getString(R.string.application_name), "SystemSet", msg);
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        if ("1".equals(jsonObject.getString("AppStatus"))) {
                            String title = jsonObject.getString("AppTitle");
                            String text = jsonObject.getString("AppInfo");
                            String confirmBtn = jsonObject.getString("AppBtn1");
                            String cancelBtn = jsonObject.getString("AppBtn2");
                            String confirmBtnUrl = jsonObject.getString("AppBtn1Url");
                            // The dialog is built through runOnUiThread, so it is created on the
                            // main thread whichever thread delivers the result.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(title);
                                    builder.setMessage(text);
                                    builder.setIcon(R.mipmap.ic_launcher);
                                    builder.setCancelable(true);	//设置对话框的取消事件 返回true
                                    builder.setPositiveButton(confirmBtn, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The confirm button opens AppBtn1Url with a view
                                            // intent and then finishes this activity.
                                            Uri uri = Uri.parse(confirmBtnUrl);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    // An empty AppBtn2 label leaves only the confirm button; when
                                    // present, the cancel button just dismisses the dialog.
                                    if (!"".equals(cancelBtn)) {
                                        builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                    }
                                    builder.create().show();
                                }
                            });
                        } else {
                            // Resets the stored version for arealist.js to 0 before the downloads,
                            // so downloadFile treats any positive version of that file as newer.
                            AppUtils.putMmkvValue(MainActivity.this, getString(R.string.application_name), "arealist.js", 0);
                            JSONArray jsonArray = jsonObject.getJSONArray("PageSDK");
                            for (int x = 0; x < jsonArray.length(); x++) {
                                JSONObject object = jsonArray.getJSONObject(x);
                                // Each Url has every static replaced by staticDownload to form the
                                // download folder, e.g. a/static/ becomes a/staticDownload/;
                                // downloadFile later copies the file back under the static path.
                                MainActivity.this.downloadFile(object.getString("Url").replace("static", "staticDownload"), object.getString("DownloadUrl"), object.getString("FileName"), object.getString("Version"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Downloads sdkUrl plus fileName into Web/url under external files when versionCode is greater
     * than the version stored under fileName, then copies it to the same path with staticDownload
     * turned back into static. With 3 stored, versionCode 4 downloads, while 3 or an empty string
     * does nothing.
     */
    public final void downloadFile(String url,String sdkUrl,String fileName,String versionCode) {
        int savedVersion = (int) AppUtils.getMmkvValue(this, getString(R.string.application_name), fileName, AppUtils.StorageType.Int);
        File downloadDir = new File(getExternalFilesDir(null).getPath() , "Web/" + url);
        File downloadTarget = new File(downloadDir, fileName);
        File webDir = new File(getExternalFilesDir(null).getPath(), "Web");
        // Built by plain concatenation, so url must end with a separator for fileName to land
        // inside the folder, e.g. x/staticDownload/ with a.js gives Web/x/static/a.js.
        File copyTarget = new File(getExternalFilesDir(null).getPath() + "/Web/" + url.replace("staticDownload", "static") + fileName);
        // Both targets are checked against the canonical Web folder, so a url or fileName
        // containing .. that resolves outside it makes the method return without downloading.
        if (!isInsideDir(webDir, downloadTarget) || !isInsideDir(webDir, copyTarget)) {
            return;
        }
        if(!"".equals(versionCode)) {
            int newVersion = Integer.parseInt(versionCode);
            if (newVersion > savedVersion) {
                // A one-element array lets the interceptor record the response's Content-Length
                // for the completion listener; OkHttp reports -1 when the length is unknown, and
                // the value stays 0 if no response was seen.
                final long[] contentLength = {0};
                HttpClient.download(this)
                        .method(HttpMethod.GET)
                        .file(downloadTarget)
                        .url(sdkUrl+fileName)
                        .interceptor(new RequestInterceptor() {
                            @Override
                            public Response interceptResponse(HttpRequestBase httpClient, Response response) {
                                contentLength[0] = response.body().contentLength();
                                return RequestInterceptor.super.interceptResponse(httpClient, response);
                            }
                        })
                        .listener(new DownloadListener() {
            @Override
            public void onComplete(File file) {
                                long bytes = file.length();
                                long length = contentLength[0];
                                // A known length that differs from the bytes on disk means an
                                // incomplete download, so the file is deleted and neither copied
                                // nor recorded; e.g. a header of 1000 with 800 bytes written. A
                                // length of 0 or -1 skips this check.
                                if (length > 0 && bytes != length) {
                                    file.delete();
                                    return;
                                }
                                AppUtils.copyFile(getExternalFilesDir(null).getPath() + "/Web/" + url + fileName,getExternalFilesDir(null).getPath() + "/Web/" + url.replace("staticDownload", "static")+fileName);
                                // The new version is recorded only after the copy, so a download
                                // that fails the length check keeps the old version, and a later
                                // status check will try again.
                                AppUtils.putMmkvValue(MainActivity.this, getString(R.string.application_name), fileName, newVersion);
                            }

                            @Override
                            public void onError(File file, final Exception ie) {
                            }

                            @Override
                            public void onProgress(File file, int progress) {
                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Resolves both paths canonically and requires the target to start with the base plus a
     * separator, so the base itself and siblings do not count: base /x/Web rejects /x/Web2/a. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 隐藏红点
     */
    public void hideBadge(String index){
        // index is a tab position as a decimal string; a position outside the badge list throws
        // instead of being skipped.
        if(badgeViews.get(Integer.parseInt(index))!=null) {
            (badgeViews.get(Integer.parseInt(index))).hiddenBadge();
        }
    }

    /**
     * Loads the drawer page's HTML, applies the width, scrim color and full-screen options, then
     * opens the drawer from the start edge; an empty string leaves that option as it was.
     */
    public void loadDrawerPage(String htmlId,String type, String fullScreen,String width,String bgColor) {
        currentPageId = htmlId;
        // Stored HTML is keyed by html plus the id with every - replaced by 1, e.g. id a-b reads
        // htmla1b; an empty value falls back to the bundled asset named by the id itself.
        String html = (String) AppUtils.getMmkvValue(this, getString(R.string.app_template), "html" + htmlId.replace("-", "1"), AppUtils.StorageType.String);
        if ("".equals(html)) {
            html = Function.readAssetText(this,htmlId);
        }
        String baseUrl = this.getExternalFilesDir(null).getPath() + "/Web/";
        // Using the Web folder as base URL lets relative links in the HTML resolve to the
        // downloaded files there.
        drawerWebView.loadDataWithBaseURL("file://" + baseUrl, html, "text/html", "UTF-8", "");
        if(!"".equals(width)) {
            // The width goes into a static DrawerConfig field, so it carries over to later drawer
            // openings until another non-empty width is given.
            DrawerConfig.drawerWidth = Integer.parseInt(width);
        }
        if(!"".equals(bgColor)) {
            drawerLayout.setScrimColor(Color.parseColor("#" + bgColor));
        }
        // Any non-empty fullScreen value, even 0, makes the drawer content fill its parent, and
        // nothing in this method shrinks it back on later calls.
        if(!"".equals(fullScreen)){
            ViewGroup.LayoutParams layoutParams = drawerContent.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            drawerContent.setLayoutParams(layoutParams);
        }
        drawerLayout.openDrawer(Gravity.START);
    }


    /**
     * 展示动态红点
     */
    //设置tab的红点
    public void setBadgeCount(String index, String count){
        String badgeText = count;
        // count must be a decimal integer; values above 99 show as 99+, e.g. 150 shows 99+ while
        // 99 stays 99.
        if(99 < Integer.parseInt(count)){
            badgeText = "99+";
        }
        (badgeViews.get(Integer.parseInt(index))).showBadgeText(badgeText);
    }

    public void showPopup(String url, String outsideDismiss, String width, String height, String bgColor) {
        // Only an outsideDismiss of exactly 1 lets touches outside close the popup; bgColor is a
        // hex color given without the leading #.
        boolean dismissOnOutside = !"0".equals(outsideDismiss) && "1".equals(outsideDismiss);
        new XPopup.Builder(this)
                .dismissOnTouchOutside(dismissOnOutside)
                .shadowBgColor(Color.parseColor("#" + bgColor))
                .asCustom(new CustomPopup(this, url, outsideDismiss, width, height, bgColor))
                .show();
    }

    /**
     * Creates the fragment for tab index and attaches it to that tab's frame: a Url starting with
     * http gets a WebPageFragment holding the url, anything else a WebModuleFragment with the Url
     * in its arguments.
     */
    public final void addTabFragment(int index) throws JSONException {
        JSONObject tabConfig = tabConfigs.getJSONObject(index);
        String url = tabConfig.getString("Url");
        if (tabConfig.has("ShowTitle")) {
            String showTitle = tabConfig.getString("ShowTitle");
            // Tabs without ShowTitle add no entry, so list positions match tab positions only when
            // every tab has the key; the list is saved after each addition and again once initTabs
            // finishes.
            MainApplication.AppState.showTitles.add(showTitle);
            AppUtils.putMmkvValue(this, getString(R.string.application_name), "showTitle", MainApplication.AppState.showTitles.toString().replace(" ", ""));
        }
        if (url.startsWith("http")) {
            WebPageFragment webPageFragment = WebPageFragment.newInstance();
            webPageFragment.url = url;
            fragments.add(webPageFragment);
        } else {
            WebModuleFragment moduleFragment = WebModuleFragment.newInstance();
            // pageIndex is one-based: tab 0 gets 1.
            moduleFragment.pageIndex = index + 1;
            fragments.add(moduleFragment);
            Bundle bundle = new Bundle();
            bundle.putString("Url", url);
            moduleFragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tabs 0 to 3 go into content through content4; for a fifth tab or later the transaction
        // is empty and the fragment lives only in the list.
        if (index == 0) {
            transaction.replace(R.id.content, fragments.get(index));
        } else if (index == 1) {
            transaction.replace(R.id.content2, fragments.get(index));
        } else if (index == 2) {
            transaction.replace(R.id.content3, fragments.get(index));
        } else if (index == 3) {
            transaction.replace(R.id.content4, fragments.get(index));
        }
        transaction.commit();
    }

    /**
     * Inflates one tab view for the bottom bar, records its badge view at the same position as the
     * tab, and wires its click to selectTab; the view is attached only after it is filled in.
     */
    public final void addTabView(JSONObject tabConfig, int index) throws JSONException {
        View view = LayoutInflater.from(this).inflate(R.layout.tab_layout, bottomBar, false);
        ImageView tabImg = view.findViewById(R.id.tabImg);
        TextView tabText = view.findViewById(R.id.tabText);
        BGABadgeLinearLayout badgeView = view.findViewById(R.id.tab_linearlayout);
        badgeViews.add(badgeView);
        // Tab 0 is highlighted through selectTab without touching the status bar or frames; every
        // other tab loads its normal Icon directly.
        if (index == 0) {
            selectTab(index, tabImg, tabText, false);
        } else if (!isDestroyed()) {
            Glide.with(this)
                    .load("file://" + getExternalFilesDir(null).getPath() + "/Web/" + tabConfig.getString("Icon"))
                    .into(tabImg);
        }
        tabText.setText(tabConfig.getString("TextInfo"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected does nothing.
                if (selectedIndex != index) {
                    selectTab(index, tabImg, tabText, true);
                }
            }
        });
        bottomBar.addView(view);
    }

    /**
     * Opens a queued jump once: the id entry of the shared pending map goes to PublicWeb with Jump
     * set to 1, and the map is cleared first so a later call finds it empty.
     */
    public final void openPendingPage() {
        if (MainApplication.AppState.pendingJump.size() > 0) {
            String url = (String) MainApplication.AppState.pendingJump.get("id");
            MainApplication.AppState.pendingJump.clear();
            Intent intent = new Intent();
            intent.setClass(this, PublicWeb.class);
            intent.putExtra("Jump", 1);
            intent.putExtra("Url", url);
            startActivity(intent);
        }
    }

    /**
     * 监听Activity之间的通信
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //获取码
        IntentResult result =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        //空的吗
        if (result != null) {
            // A scan result whose contents are null means the scan was cancelled; otherwise the
            // scanned text is stored under ScanContent in the user-data store.
            if (result.getContents()==null){
                //取消扫描
                ToastUtil.show("取消扫描");
            }else {
                //扫描获取的信息
                String info = result.getContents();
                AppUtils.putMmkvValue(this, getString(R.string.userdata), "ScanContent", info);
            }
            if (requestCode == 123321 && resultCode == RESULT_OK) {
                Uri uri = intent.getData();
            }
        } else {
            // Results that are not scan results are handed to the superclass.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    /**
     * 退出App
     */
    @Override
    public void onBackPressed() {
        // An open drawer takes the press and closes, without counting toward the exit.
        if(drawerLayout.isDrawerOpen()){
            drawerLayout.closeDrawers();
            return;
        }
        long currentTime = System.currentTimeMillis();
        long interval = 2000; // 两次点击的时间间隔，可以自定义
        // Exit needs two presses within 2000 ms: after a hint at 9000, a press at 10000 exits,
        // while a press at 12000 shows the hint again and restarts the window.
        if (currentTime - lastBackPressTime > interval) {
            // 第一次点击返回按钮
            // 执行你的提示退出APP的代码逻辑
            ToastUtil.show("再按一次退出程序");
            lastBackPressTime = currentTime;
        }else{
            // Sends the user to the home screen and finishes this activity.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 初始化视图和Drawer
     */
    public void initViews() {
        contentFrame1 = findViewById(R.id.content);
        contentFrame2 = findViewById(R.id.content2);
        contentFrame3 = findViewById(R.id.content3);
        contentFrame4 = findViewById(R.id.content4);
        bottomBar = findViewById(R.id.bottom_nl);

        drawerLayout = findViewById(R.id.drawerLayout);
        drawerContent = findViewById(R.id.main_drawer_layout);
        drawerWebView = findViewById(R.id.wv_main_drawer);
        // Set to locked closed; the drawer is opened only from code, in loadDrawerPage.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerWebView.setVerticalScrollBarEnabled(false);
        drawerWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        drawerWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        drawerWebView.getSettings().setLoadWithOverviewMode(true);
        drawerWebView.getSettings().setUseWideViewPort(true);
        // JavaScript and DOM storage are on for drawer pages. File URLs may be loaded, but scripts
        // in file pages are denied access to other file URLs and to other origins.
        drawerWebView.getSettings().setJavaScriptEnabled(true);
        drawerWebView.getSettings().setGeolocationEnabled(true);
        drawerWebView.getSettings().setDomStorageEnabled(true);
        drawerWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        drawerWebView.getSettings().setAllowFileAccess(true);
        drawerWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        drawerWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        Activity activity = new WeakReference<Activity>(this).get();
        if(activity != null){
            JsBridge jsBridge = new JsBridge(this, activity, drawerWebView,null);
            // The bridge is exposed to page scripts under the name Func.
            drawerWebView.addJavascriptInterface(jsBridge, "Func");
        }
        drawerWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // After each drawer page finishes loading, stats are reported for
                    // currentPageId; a JSON error is rethrown as an unchecked exception.
                    pageStatsReporter.loadInto(drawerWebView,currentPageId,MainApplication.AppState.drawerModuleVersionKey,getString(R.string.app_kind),"0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
