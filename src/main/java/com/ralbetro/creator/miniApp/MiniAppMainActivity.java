/*
 * Hosts the page stack of a mini app stored on the device. The first instance shows a bottom tab
 * bar with up to four web page fragments, and each later instance shows one page or an about
 * screen. The shared counter MainApplication.SessionState.sessionCount goes up in onCreate and
 * down, or back to zero, in onDestroy. That counter decides which role an instance takes, which
 * instance checks for updates, and which WebView receives scripts. Page and tab settings come from
 * MiniAppInfo.json under the app's external files folder, and each loader reads that file again.
 * Results from the scanner, camera, picker and OCR come back through onActivityResult and reach
 * the page as JavaScript through evaluateScript.
 */
package com.ralbetro.creator.miniApp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.ParentActivity;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.CustomCaptureActivity;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qmuiteam.qmui.skin.QMUISkinManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AboutUsFragment;
import unnamed.AppNavigator;
import unnamed.MiniAppFragment;
import unnamed.MiniAppDownloader;
import unnamed.ToastUtil;
import unnamed.DownloadCallback;
import unnamed.MiniActivityStack;
import unnamed.OcrClient;

/**
 * 小程序主要页面界面加载和初始化
 */
@SuppressLint("HandlerLeak")
public class MiniAppMainActivity extends ParentActivity {
    /**
     * Set from the "jumpMiniObj" extra in onCreate and stays empty when that extra is absent.
     */
    public String jumpMiniObject = "";
    /**
     * Index into tabArray and fragmentList of the tab shown now. selectTab reads it as the
     * previous tab before overwriting it, and the refresh menu item uses it to pick the fragment
     * to reload.
     */
    public int selectedTabIndex = 0;
    public RelativeLayout capsuleView;

    public JSONObject pageInfoJson;
    public FrameLayout contentFrame, contentFrame2, contentFrame3, contentFrame4, contentFrame5;
    public LinearLayout bottomNavLayout;
    public ConstraintLayout operationView;
    /**
     * Parsed "data" array from the info file. Each element holds one tab's Url, icon names, colors
     * and text, and its position is the tab index used by addPageFragment, addTabView and
     * selectTab.
     */
    public JSONArray tabArray;
    public FragmentTransaction fragmentTransaction;

    /**
     * addPageFragment fills this in tab order, so fragmentList.get(i) is the page for tab i.
     * showAboutUs also appends here, which is why the refresh menu checks the fragment's type.
     */
    public ArrayList<Fragment> fragmentList = new ArrayList<>();
    public List<String> urlList = new ArrayList<>();
    public RelativeLayout moreButton;
    public RelativeLayout closeButton;

    // 传感器相关变量
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public SensorEventListener shakeListener;
    /**
     * Goes up once for each sensor event over the threshold, so one physical shake can add several
     * counts.
     */
    public int shakeCount = 0;
    // 震动器
    public Vibrator vibrator;
    // 回调处理器
    public Handler callbackHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // handleMessage reads the stored success callback page and opens a new instance with
            // it as the "Url" extra. Because sessionCount is then above 1, that instance comes up
            // as a single page.
            String successUrl = (String) AppUtils.getMmkvValue(MiniAppMainActivity.this, getString(R.string.userdata),
                    "callbackSuccess", AppUtils.StorageType.String);
            String failUrl = (String) AppUtils.getMmkvValue(MiniAppMainActivity.this, getString(R.string.userdata),
                    "callbackFail", AppUtils.StorageType.String);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setClass(MiniAppMainActivity.this, MiniAppMainActivity.class);
            bundle.putString("Url", successUrl);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The layout must be set before initViews looks up its views, and initViews must run
        // before the margin and visibility code below uses them.
        setContentView(R.layout.mini_activity_main);
        // 初始化视图
        initViews();

        // Every instance registers here and with MiniActivityStack. onDestroy always removes it
        // from the stack, but unregisters it from AppNavigator only when it is not the first
        // instance.
        AppNavigator.register(this);
        MiniActivityStack.add(this);

        //动态设置操作视图的上边距为状态栏高度
        int statusHeight = getStatusBarHeight();
        // Pushes the capsule controls below the status bar: the top margin equals
        // getStatusBarHeight and the right margin is a fixed 10 pixels.
        ConstraintLayout.LayoutParams mOperationViewLayoutParams = (ConstraintLayout.LayoutParams) operationView.getLayoutParams();
        mOperationViewLayoutParams.setMargins(0, statusHeight, 10, 0);
        operationView.setLayoutParams(mOperationViewLayoutParams);

        // sessionCount counts live instances of this activity. The first instance created sees 1
        // and becomes the tabbed root; for example, the root sees 1 and a page pushed on top of it
        // sees 2.
        MainApplication.SessionState.sessionCount += 1;
        MainApplication.SessionState.sessionOpenCount += 1;
        if (getIntent() != null) {
            Bundle intentObject = getIntent().getExtras();
            if (getIntent().getExtras() != null) {
                if (intentObject.containsKey("jumpMiniObj")) {
                    jumpMiniObject = intentObject.getString("jumpMiniObj");
                }
            }

        }

        // Only the root shows the tab bar here. Its tabs and pages are built later, in
        // loadMiniAppInfo, after the update check in onResume.
        if (1 == MainApplication.SessionState.sessionCount) {
            bottomNavLayout.setVisibility(View.VISIBLE);
        } else {
            Intent intent = getIntent();
            if (getIntent() != null) {
                Bundle intentObject = intent.getExtras();
                if (getIntent().getExtras() != null) {
                    // An "aboutUs" extra, sent by the more menu, shows the about screen. Any other
                    // extra, or none at all, shows the single page named by sessionPage with the
                    // tab bar hidden.
                    if (intentObject.containsKey("aboutUs")) {
                        showAboutUs();
                    } else {
                        // 隐藏tabBar
                        bottomNavLayout.setVisibility(View.GONE);
                        // 单页面
                        showSinglePage();
                    }
                } else {
                    // 没带参数打开的页面（页面跳转、授权后的待打开页面）也是单页面
                    bottomNavLayout.setVisibility(View.GONE);
                    showSinglePage();
                }
            }
        }

        // 设置更多按钮点击事件
        moreButton.setOnClickListener(v -> {
            showMoreMenu();
        });

        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(v -> {
            // Closing does not finish any instance. It only sends the task to the back, the same
            // as pressing back on the root.
            moveTaskToBack(true);
        });

    }

    public void showSinglePage() {
        // Builds the page named by sessionPage for a non-root instance. The fragment gets "Url"
        // set to the session id, "main" set to "2", and that page's status bar, title and nav bar
        // settings.
        Fragment fragment = MiniAppFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment, "mini");
        // commit only schedules the transaction, so the arguments set further down are in place
        // before the fragment is created.
        transaction.commit();
        try {
            // Same path as in loadMiniAppInfo and showAboutUs: the external files folder, then
            // MiniApp, then the session id, then MiniAppInfo.json.
            String appInfo = AppUtils.readFileText(getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.SessionState.sessionId
                    + "/MiniAppInfo.json");
            JSONObject jsonObject = new JSONObject(appInfo);
            String pageInfo = jsonObject.getString("pageInfo");
            pageInfoJson = new JSONObject(pageInfo);
            // pageInfo maps page names to JSON strings. A missing name or a missing required key
            // throws JSONException, and the fragment is then shown without arguments.
            String eveJson = pageInfoJson.getString(MainApplication.SessionState.sessionPage);
            JSONObject evePageInfo = new JSONObject(eveJson);
            Bundle bundle = new Bundle();
            bundle.putString("Url", MainApplication.SessionState.sessionId);
            bundle.putString("main", "2");
            bundle.putString("preferredStatusBarStyle", evePageInfo.getString("preferredStatusBarStyle"));
            bundle.putString("title", evePageInfo.getString("title"));
            bundle.putString("navBarStype", evePageInfo.getString("navBarStype"));
            bundle.putString("navBackColor", evePageInfo.getString("navBackColor"));
            bundle.putString("titleColor", evePageInfo.getString("titleColor"));
            // isBack and backFun are optional and are passed on only when present.
            if (evePageInfo.has("isBack")) {
                bundle.putString("isBack", evePageInfo.getString("isBack"));
            }
            if (evePageInfo.has("backFun")) {
                bundle.putString("backFun", evePageInfo.getString("backFun"));
            }

            // 设置参数
            fragment.setArguments(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadMiniAppInfo() {
        // Runs on the root once the update check ends. It reads the app name, icon, tab list and
        // page settings, records the open, labels the task and builds the tabs.
        String appInfo = AppUtils.readFileText(getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.SessionState.sessionId
                + "/MiniAppInfo.json");
        try {
            JSONObject jsonObject = new JSONObject(appInfo);
            pageInfoJson = new JSONObject(appInfo);
            String dataInfo = jsonObject.getString("data");
            String pageInfo = jsonObject.getString("pageInfo");
            String name = jsonObject.getString("miniAppName");
            //初始化小程序信息
            MainApplication.SessionState.sessionAppName = name;
            String icon = jsonObject.getString("miniAppIcon");

            // Seconds since the epoch; for example, 12345678 ms becomes 12345.
            long unixTimestamp = System.currentTimeMillis() / 1000L;
            //保存打开纪录
            AppUtils.saveUsageRecord(this, MainApplication.SessionState.sessionId, String.valueOf(unixTimestamp),
                    name, icon);

            String json = getExternalFilesDir(null).getPath();
            Map<String, WebView> webSaves = MainApplication.SessionState.sessionMap;

            // 设置任务列表中显示的标签名
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(name);
            // Makes the recents list show the mini app's name for this task instead of the host
            // app's.
            setTaskDescription(taskDescription);

            JSONObject jsonPageInfo = new JSONObject(pageInfo);// 各页面的配置
            String singlePage = jsonObject.getString("singlePage");
            // "1" hides the tab bar and any other value shows it. The tabs below are built in both
            // cases.
            if ("1".equals(singlePage)) {
                bottomNavLayout.setVisibility(View.GONE);
            } else {
                bottomNavLayout.setVisibility(View.VISIBLE);
            }
            // 初始化tabBar布局
            if (bottomNavLayout.getChildCount() == 0) {
                // Tabs are built only while the bar is empty, so the calls made on later onResume
                // passes add no duplicate tabs or fragments.
                tabArray = new JSONArray(dataInfo);
                // For each index the page fragment is added before the tab view. A JSON error in a
                // page's settings therefore ends the loop before that tab's view is added, skips
                // the remaining tabs, and skips scheduleLaunch, because the whole method jumps to
                // the catch.
                for (int i = 0; i < tabArray.length(); i++) {
                    JSONObject jsonObject_item = tabArray.getJSONObject(i);
                    String url = jsonObject_item.getString("Url");

                    // 加载每个页面布局
                    addPageFragment(jsonPageInfo, url, i);
                    // 加载每个页签
                    addTabView(jsonObject_item, i);
                }
            }

            // 启动调度
            scheduleLaunch();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void addPageFragment(JSONObject jsonPageInfo, String url, int i) throws JSONException {
        // Indexes 0 to 3 map to the containers content, content2, content3 and content4. For any
        // other index the fragment is still listed, but no replace is made before the commit.
        MiniAppFragment fragment = MiniAppFragment.newInstance();
        // pageIndex is one-based, so the first tab's fragment gets 1 and the fourth gets 4.
        fragment.pageIndex = i + 1;
        // fragmentList and urlList are appended together, so both stay aligned with the tab
        // indexes.
        fragmentList.add(fragment);
        // Each page gets its own transaction, which is committed at the end of this call.
        fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        urlList.add(url);
        // The tab's Url is the key into pageInfo, and an unknown key throws JSONException back to
        // loadMiniAppInfo.
        String pageMessage = jsonPageInfo.getString(url);
        JSONObject pageMessageJSON = new JSONObject(pageMessage);
        Bundle bundle = new Bundle();
        bundle.putString("Url", url);
        bundle.putString("preferredStatusBarStyle", pageMessageJSON.getString("preferredStatusBarStyle"));
        bundle.putString("title", pageMessageJSON.getString("title"));
        bundle.putString("navBarStype", pageMessageJSON.getString("navBarStype"));
        bundle.putString("navBackColor", pageMessageJSON.getString("navBackColor"));
        bundle.putString("titleColor", pageMessageJSON.getString("titleColor"));
        fragment.setArguments(bundle);
        if (i == 0) {
            // The tag "mini" marks the page fragments that refreshAfterUpdate reloads.
            fragmentTransaction.replace(R.id.content, fragmentList.get(i), "mini");
        } else if (i == 1) {
            fragmentTransaction.replace(R.id.content2, fragmentList.get(i), "mini");
        } else if (i == 2) {
            fragmentTransaction.replace(R.id.content3, fragmentList.get(i), "mini");
        } else if (i == 3) {
            fragmentTransaction.replace(R.id.content4, fragmentList.get(i), "mini");
        }
        fragmentTransaction.commit();
    }

    public final void addTabView(JSONObject jsonObject_item, int i) throws JSONException {
        // Inflated with attachToRoot set to false so the layout params come from the bar. The view
        // is added at the end of this method, one view per tab in array order.
        LinearLayout tabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, bottomNavLayout, false);
        ImageView tabImg = tabView.findViewById(R.id.tabImg);
        TextView tabText = tabView.findViewById(R.id.tabText);
        // The first tab starts with its selected icon and color through selectTab, without
        // switching frames. The other tabs load their normal icon from the mini app folder,
        // skipped once the activity is destroyed because Glide.with rejects a destroyed activity.
        if (i == 0) {
            selectTab(i, tabImg, tabText, false);
        } else {
            if (!isDestroyed()) {
                String image = jsonObject_item.getString("IconNoamal");
                Glide.with(this).load("file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.SessionState.sessionId + "/" + image)
                        .into(tabImg);
            }
        }
        // Every tab sets the background of the whole bar, so the last tab's BgColor is the one
        // that stays.
        String bgColor = jsonObject_item.getString("BgColor");
        bottomNavLayout.setBackgroundColor(Color.parseColor(bgColor));
        String textInfo = jsonObject_item.getString("TextInfo");
        tabText.setText(textInfo);

        // 点击时选择该 tab
        tabView.setOnClickListener(v -> {
            // The lambda keeps this tab's index and views. A click on the tab that is already
            // selected does nothing.
            if (selectedTabIndex != i) {
                // 切换
                selectTab(i, tabImg, tabText, true);
            }
        });
        bottomNavLayout.addView(tabView);
    }

    /**
     * Views of the selected tab, kept so the next selectTab can give them back their normal icon
     * and color. They are null until the first selection.
     */
    public ImageView selectedIcon;
    public TextView selectedText;


    public final void selectTab(int index, ImageView icon, TextView textView, boolean isTopage) {
        // Marks tab index as selected. When isTopage is true it also shows that tab's page frame
        // and stores the index as sessionIndex, which evaluateScript uses to find the active
        // WebView.
        try {
            if (!isDestroyed()) {
                String iconSelected = tabArray.getJSONObject(index).getString("IconSelected");
                Glide.with(this).load("file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.SessionState.sessionId + "/" + iconSelected)
                        .into(icon); // 设置选中图标
                // 设置选中文字颜色
                textView.setTextColor(Color.parseColor(tabArray.getJSONObject(index).getString("TextColorSelect")));
                // 恢复上一次选中的图标和文字
                if (selectedIcon != null) {
                    // selectedTabIndex has not been overwritten yet, so it still points at the
                    // previous tab. For example, moving from tab 2 to tab 0 restores tab 2's
                    // IconNoamal and TextColorNormal.
                    String iconNoamal = tabArray.getJSONObject(selectedTabIndex).getString("IconNoamal");
                    Glide.with(this).load("file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.SessionState.sessionId + "/" + iconNoamal)
                            .into(selectedIcon);
                    selectedText.setTextColor(Color.parseColor(tabArray.getJSONObject(selectedTabIndex).getString("TextColorNormal")));
                }
                // 作为上一次点击
                selectedTabIndex = index;
                selectedIcon = icon;
                selectedText = textView;
                // 执行跳转
                if (isTopage) {
                    // After a switch exactly one of the four frames is visible. content5 is not
                    // changed here.
                    if (index == 0) {
                        contentFrame.setVisibility(View.VISIBLE);
                        contentFrame2.setVisibility(View.GONE);
                        contentFrame3.setVisibility(View.GONE);
                        contentFrame4.setVisibility(View.GONE);
                        MainApplication.SessionState.sessionIndex = index;
                    } else if (index == 1) {
                        contentFrame.setVisibility(View.GONE);
                        contentFrame2.setVisibility(View.VISIBLE);
                        contentFrame3.setVisibility(View.GONE);
                        contentFrame4.setVisibility(View.GONE);
                        MainApplication.SessionState.sessionIndex = index;
                    } else if (index == 2) {
                        contentFrame.setVisibility(View.GONE);
                        contentFrame2.setVisibility(View.GONE);
                        contentFrame3.setVisibility(View.VISIBLE);
                        contentFrame4.setVisibility(View.GONE);
                        MainApplication.SessionState.sessionIndex = index;
                    } else if (index == 3) {
                        contentFrame.setVisibility(View.GONE);
                        contentFrame2.setVisibility(View.GONE);
                        contentFrame3.setVisibility(View.GONE);
                        contentFrame4.setVisibility(View.VISIBLE);
                        MainApplication.SessionState.sessionIndex = index;
                    }
                }
            }
        } catch (Exception e) {

            // Any exception, such as a bad color string or an index outside tabArray, is logged
            // here and not rethrown.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the root instance checks for an update, and it does so on every resume. The
        // empty-bar check in loadMiniAppInfo stops repeated calls from rebuilding the tabs.
        if (1 == MainApplication.SessionState.sessionCount) {
            ViewGroup viewGroup = findViewById(R.id.layout_mini_main);
            MiniAppDownloader updateManager = new MiniAppDownloader(MiniAppMainActivity.this,
                    viewGroup, MainApplication.SessionState.sessionId, new DownloadCallback() {
                @Override
                public void onFail() {
                    ToastUtil.show("小程序加载失败");
                }

                @Override
                public void onSuccess() {
                    // On success the pages already loaded are reloaded through refreshAfterUpdate
                    // before the info file is read again, and both steps run on the main thread.
                    runOnUiThread(() -> {
                        refreshAfterUpdate();
                        // 加载数据
                        loadMiniAppInfo();
                    });
                }

                // When nothing is newer, the info is loaded directly without the reload step.
                @Override
                public void onUpToDate() {
                    // 加载数据
                    loadMiniAppInfo();
                }
            });
            updateManager.checkUpdate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterShakeListener();
        MiniActivityStack.remove(this);
        // Destroying the root ends the whole session: the counter drops to 0, the WebView map,
        // page keys and tab index are cleared, and the task is removed from recents. Any other
        // instance only lowers the counter by one.
        if (1 == MainApplication.SessionState.sessionCount) {
            // 销毁信息
            MainApplication.SessionState.sessionCount = 0;
            MainApplication.SessionState.sessionMap.clear();
            MainApplication.SessionState.sessionItems.clear();
            MainApplication.SessionState.sessionIndex = 0;
            // 移除
            finishAndRemoveTask();
        } else {
            MainApplication.SessionState.sessionCount -= 1;
            AppNavigator.unregister(MiniAppMainActivity.this);
        }
    }


    /**
     * 第一个实例时移到后台，否则按配置关闭当前页面
     */
    @Override
    public void onBackPressed() {
        // Back on the root keeps the app running in the background. On a pushed page it closes the
        // page only while sessionBackEnabled is true; otherwise back is ignored.
        if (1 == MainApplication.SessionState.sessionCount) {
            // 移动到后台
            moveTaskToBack(true);
        } else {
            if (MainApplication.SessionState.sessionBackEnabled) {
                //关闭当前页面
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for any request code other than the scanner's, so the
        // branches below handle camera results (request code 0) and picker results.
        IntentResult eveResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (eveResult != null) {// 扫描二维码/条码返回
            // Null contents means the scan was cancelled.
            if (eveResult.getContents() == null) {
                ToastUtil.show("取消扫描");
            } else {
                // JSONObject.quote turns the scanned text into a JavaScript string literal with
                // escapes, so ab"c becomes "ab\"c" and cannot break the call.
                evaluateScript("GetScanQR(" + JSONObject.quote(eveResult.getContents()) + ")");
            }
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The camera photo is read from AppState.photoFile; if that field is null, nothing
                // happens.
                if (MainApplication.AppState.photoFile != null) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File destinationFile = AppUtils.compressImage(MiniAppMainActivity.this,
                                        MainApplication.AppState.photoFile.getAbsolutePath(),
                                        MainApplication.AppState.photoFile.getName(),
                                        MainApplication.AppState.imageQuality);
                                if (destinationFile != null) {
                                    evaluateScript(
                                            "AppUpload('" + "file://" + destinationFile.getAbsolutePath() + "')");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {
            // Only the first picked item is used; a null or empty list sends nothing.
            List<LocalMedia> eveSelResult = PictureSelector.obtainSelectorList(data);
            if (eveSelResult != null) {
                if (eveSelResult.size() > 0) {
                    LocalMedia localMedia = eveSelResult.get(0);
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File destinationFile = AppUtils.compressImage(MiniAppMainActivity.this,
                                        localMedia.getRealPath(),
                                        localMedia.getFileName(), MainApplication.AppState.imageQuality);
                                if (destinationFile != null) {
                                    evaluateScript(
                                            "AppUpload('" + "file://" + destinationFile.getAbsolutePath() + "')");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        // Every result is also offered to OcrClient, which returns either a script to run or null.
        String ocrScript = OcrClient.onActivityResult(requestCode, resultCode);
        if (ocrScript != null) {
            evaluateScript(ocrScript);
        }
    }

    /**
     * Reads the platform dimen status_bar_height and returns 0 when that resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void scheduleLaunch() {
        // Does nothing while the stored isAuthorization value is empty. Otherwise, on the root
        // only, it checks once after 2 seconds for a pending page.
        String isAuthorization = (String) AppUtils.getMmkvValue(this, this.getString(R.string.mini_app_name),
                "isAuthorization", AppUtils.StorageType.String);
        if ("".equals(isAuthorization)) {
            return;
        }
        if (MainApplication.SessionState.sessionCount == 1) {
            // 启动定时任务
            ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!"".equals(MainApplication.SessionState.sessionPendingPage)) {
                        // Quote characters are stripped from the pending name, so "home" in quotes
                        // becomes home, and that becomes sessionPage. The new instance has no
                        // extras, so onCreate shows it as a single page.
                        MainApplication.SessionState.sessionPage = MainApplication.SessionState.sessionPendingPage.replace("\"", "");
                        Intent intent = new Intent(MiniAppMainActivity.this, MiniAppMainActivity.class);
                        // The pending name is cleared after the launch, so each pending page opens
                        // only once.
                        startActivity(intent);
                        // 清空
                        MainApplication.SessionState.sessionPendingPage = "";
                    }
                }
            }, 2, TimeUnit.SECONDS);
            timer.shutdown();
        }
    }

    public void startScan() {
        // Starts the zxing scan in CustomCaptureActivity for all barcode formats. The result comes
        // back through onActivityResult as a GetScanQR call.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CustomCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.initiateScan();
    }

    // 在这里处理 JavaScript 回调逻辑
    public final void evaluateScript(String jsCode) {
        // The root finds its WebView by the page key of the current tab, which is sessionItems at
        // sessionIndex. A pushed page uses its instance count as the key, so the third instance
        // uses "3". If no WebView is found, the script is dropped.
        WebView webView;
        if (1 == MainApplication.SessionState.sessionCount) {
            webView = (WebView) MainApplication.SessionState.sessionMap.get(MainApplication.SessionState.sessionItems.get(MainApplication.SessionState.sessionIndex));
        } else {
            webView = (WebView) MainApplication.SessionState.sessionMap.get(String.valueOf(MainApplication.SessionState.sessionCount));
        }
        if (webView != null) {
            webView.evaluateJavascript(jsCode, null);
        }
    }

    // 用于打开相册
    public void openGallery() {
        // 单独选择图片
        PictureSelector.create(MiniAppMainActivity.this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forSystemResultActivity(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first result is read, and a file that fails to decode sends
                        // nothing. The bitmap is freed after encoding and before the data URL is
                        // passed to GetImgPath.
                        Bitmap bitmap = BitmapFactory.decodeFile(result.get(0).getRealPath());
                        if (bitmap == null) {
                            return;
                        }
                        String base64Str = "data:image/png;base64," + AppUtils.bitmapToBase64(bitmap);
                        // 释放
                        bitmap.recycle();
                        evaluateScript("GetImgPath('" + base64Str + "')");
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    // 用于打开相机
    public void openCamera() {
        PictureSelector.create(MiniAppMainActivity.this)
                .openCamera(SelectMimeType.ofImage())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Handled the same way as a gallery pick: the first captured file is
                        // decoded, encoded into a data URL and passed to GetImgPath.
                        Bitmap bitmap = BitmapFactory.decodeFile(result.get(0).getRealPath());
                        if (bitmap == null) {
                            return;
                        }
                        String base64Str = "data:image/png;base64," + AppUtils.bitmapToBase64(bitmap);
                        // 释放
                        bitmap.recycle();
                        evaluateScript("GetImgPath('" + base64Str + "')");
                    }

                    public void onCancel() {
                    }
                });
    }

    // 初始化视图
    public final void initViews() {
        // content5 is looked up here, but the tab switching in selectTab uses only the first four
        // frames.
        contentFrame = findViewById(R.id.content);
        contentFrame2 = findViewById(R.id.content2);
        contentFrame3 = findViewById(R.id.content3);
        contentFrame4 = findViewById(R.id.content4);
        contentFrame5 = findViewById(R.id.content5);
        bottomNavLayout = findViewById(R.id.bottom_nl);
        operationView = findViewById(R.id.miniapp_operation_view);
        capsuleView = findViewById(R.id.miniapp_capsule_view);
        moreButton = findViewById(R.id.rl_more_miniapp);
        closeButton = findViewById(R.id.rl_close_miniapp);
    }

    // 显示更多菜单
    public final void showMoreMenu() {
        // Five grid items are tagged 0 to 4, and the click handler reads the tag to choose the
        // action. Tags 3 and 4 are blank spacers that only close the sheet.
        QMUIBottomSheet.BottomGridSheetBuilder builder = new QMUIBottomSheet.BottomGridSheetBuilder(MiniAppMainActivity.this);
        builder.addItem(R.drawable.aboutus, "关于", 0, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.refresh, "刷新", 1, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.setting, "设置", 2, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.empty, "", 3, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.empty, "", 4, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .setAddCancelBtn(true)
                .setSkinManager(QMUISkinManager.defaultInstance(MiniAppMainActivity.this))
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomGridSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView) {
                        dialog.dismiss();
                        int tag = (int) itemView.getTag();
                        // About opens a new instance with the "aboutUs" extra. onCreate sends that
                        // instance to showAboutUs because it is not the root.
                        if (tag == 0) {
                            // 关于我们
                            Intent intent = new Intent(MiniAppMainActivity.this, MiniAppMainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("aboutUs", "aboutUs");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else if (tag == 1) {
                            // 刷新
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // With tabs, fragmentList holds the pages in tab order. A single-page
                            // instance has an empty list, so the fragment in the main container is
                            // used instead. An about instance's list holds only the about
                            // fragment.
                            Fragment fragment = fragmentList.isEmpty() ? fragmentManager.findFragmentById(R.id.content) : fragmentList.get(selectedTabIndex);
                            // Refresh reloads only the shown page: the selected tab's page, or the
                            // single page. It does nothing while the about view is shown.
                            if (!(fragment instanceof AboutUsFragment)) {
                                MiniAppFragment eveFragment = (MiniAppFragment) fragment;
                                if (eveFragment != null) {
                                    if (eveFragment.isVisible()) {
                                        eveFragment.getWebView().reload();
                                    }
                                }
                            }
                        } else if (tag == 2) {
                            // 授权管理
                            Intent intent = new Intent(MiniAppMainActivity.this, EmpowerActivity.class);
                            // Settings opens EmpowerActivity with the session id passed as "id".
                            Bundle bundle = new Bundle();
                            bundle.putString("id", MainApplication.SessionState.sessionId);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
        builder.build().show();
    }

    // 初始化摇一摇监听
    public void initShakeSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeListener = new SensorEventListener() {
            // 14 m/s² is about 1.4 g. Gravity is removed from z only, so a phone lying flat reads
            // near 0 on all axes, and an upright phone reads about 9.8 on y, still below the
            // limit.
            private static final double ACCELERATION_THRESHOLD = 14;  // 设置为14m/s²

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2] - SensorManager.GRAVITY_EARTH;
                // The non-short-circuit | still gives true when any one axis exceeds the limit;
                // for example, x = 15 counts no matter what y and z are. Each such event also
                // vibrates for 500 ms.
                if ((Math.abs(x) > ACCELERATION_THRESHOLD) |
                        (Math.abs(y) > ACCELERATION_THRESHOLD) | (Math.abs(z) > ACCELERATION_THRESHOLD)) {
                    shakeCount++;
                    vibrator.vibrate(500);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // 不需要处理准确度变化的逻辑
            }
        };
        // Registration needs the sensor manager, accelerometer and listener set just above.
        registerShakeListener();
    }

    /**
     * 注册摇一摇的监听器
     */
    public void registerShakeListener() {
        // All three must be set, so calling this before initShakeSensor does nothing. The vibrator
        // is fetched here, at registration.
        if (sensorManager != null && accelerometer != null && shakeListener != null) {
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * 取消注册摇一摇的监听器
     */
    public void unregisterShakeListener() {
        // onDestroy calls this for every instance, and without initShakeSensor the null checks
        // make it do nothing.
        if (sensorManager != null && accelerometer != null && shakeListener != null) {
            sensorManager.unregisterListener(shakeListener, accelerometer);
        }
    }

    // 根据数据动态变化刷新更新后的小程序
    public final void refreshAfterUpdate() {
        // A stored flag of 0 skips the reload, and the flag is then set to 1 in every case. For
        // example, the first call reads 0 and writes 1, and the next call reads 1 and reloads.
        int flag = (int) AppUtils.getMmkvValue(
                this,
                this.getString(R.string.mini_app_name),
                "MiniUpDate",
                AppUtils.StorageType.Int
        );
        if (flag != 0) {
            // runOnUiThread runs the block at once when already on the main thread, as it is on
            // onResume's success path.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    List<Fragment> fragments = fragmentManager.getFragments();
                    for (Fragment fragment : fragments) {
                        String tag = fragment.getTag();
                        // Only fragments tagged "mini", meaning tab pages and single pages, are
                        // reloaded. The about fragment has a different tag.
                        if ("mini".equals(tag)) {
                            MiniAppFragment miniAppFragment = (MiniAppFragment) fragment;
                            miniAppFragment.reloadPage();
                        }
                    }
                    ToastUtil.show("更新完成");
                }
            });
        }
        AppUtils.putMmkvValue(
                this,
                this.getString(R.string.mini_app_name),
                "MiniUpDate",
                1
        );
    }

    public void showAboutUs() {
        // The about fragment goes into the main container with the tag "aboutUs" and is also
        // appended to fragmentList for the refresh check. Unlike the other loaders, this one
        // rethrows a JSON error unchecked, so onCreate fails with it.
        Fragment fragment = AboutUsFragment.newInstance();
        fragmentList.add(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        try {
            String appInfo = AppUtils.readFileText(getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.SessionState.sessionId
                    + "/MiniAppInfo.json");
            JSONObject jsonObject = new JSONObject(appInfo);
            Bundle bundle = new Bundle();
            bundle.putString("miniAppName", jsonObject.getString("miniAppName"));
            bundle.putString("miniAppProjectIntroduction", jsonObject.getString("miniAppProjectIntroduction"));
            bundle.putString("miniAppEntityName", jsonObject.getString("miniAppEntityName"));
            bundle.putString("miniAppIcon", jsonObject.getString("miniAppIcon"));
            fragment.setArguments(bundle);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        transaction.replace(R.id.content, fragment, "aboutUs");
        transaction.commit();
    }



}
