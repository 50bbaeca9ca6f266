/*
 * Shows a downloaded mini app in a bottom sheet 80% of the screen tall and drives it from
 * MiniAppInfo.json under the app's external files directory. Each instance raises the shared
 * CacheState.loadCount in onCreate and lowers it in onDestroy. That count decides whether an
 * instance is the root, which checks for updates in onResume and then builds tab fragments and tab
 * views from the JSON, or a pushed page that shows one page or the about page. Native results from
 * QR scans, the camera, the gallery and OCR go back to the page as JavaScript through evaluateJs,
 * which finds the target WebView in CacheState.cacheMap. All instances share the static
 * CacheState, so the order of launches and callbacks matters.
 */
package com.ralbetro.creator.miniApp.halfMiniApp;

import android.app.Activity;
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
import com.ralbetro.creator.miniApp.EmpowerActivity;
import com.ralbetro.creator.tool.CustomCaptureActivity;
import com.ralbetro.creator.tool.AppUtils;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AboutUsFragment;
import unnamed.MiniActivityStack;
import unnamed.MiniAppFragment;
import unnamed.DownloadCallback;
import unnamed.MiniAppDownloader;
import unnamed.OcrClient;
import unnamed.ToastUtil;

/**
 * Half-screen host for a mini app. Several instances can be stacked, and
 * MainApplication.CacheState.loadCount counts the live ones. A count of 1 means this is the root
 * instance, which owns the tab bar and the mini-app check. A higher count means a pushed page that
 * shows one fragment.
 */
public class HalfAppActivity extends ParentActivity {

    /**
     * Header and capsule views, all assigned in bindViews; they stay null until onCreate has
     * called it after setContentView.
     */
    public TextView nameText;
    public CircleImageView iconImage;
    public ConstraintLayout operationLayout;
    public ConstraintLayout halfScreenContentLayout;
    public RelativeLayout capsuleLayout;
    public RelativeLayout moreButtonLayout;
    public RelativeLayout closeButtonLayout;
    public ConstraintLayout aboutUsLayout;

    public ConstraintLayout topLayout;
    /**
     * The parsed tab list from the JSON data field. selectTab reads icon and colour keys from it
     * by index, so it must be set before any tab is selected, which loadMiniAppInfo does before
     * calling addTabView.
     */
    public JSONArray tabArray;
    public LinearLayout bottomNavLayout;
    /**
     * Holds the jumpMiniObj extra when the launch intent carries one, and stays empty otherwise.
     */
    public String jumpData = "";
    /**
     * Views of the tab that is highlighted now. They are null until the first selectTab, which is
     * why selectTab only restores the old tab's look when they are non-null.
     */
    public ImageView selectedTabImage;
    public TextView selectedTabText;

    /**
     * Index into tabArray and fragments of the highlighted tab.
     */
    public int selectedTab = 0;
    public FrameLayout contentFrame1, contentFrame2, contentFrame3, contentFrame4, contentFrame5;
    /**
     * On the root instance, fragments in tab order, so index i matches tab i and selectedTab. On
     * an about instance it holds only the about fragment. On a pushed page instance it stays
     * empty, which the refresh menu item relies on.
     */
    public ArrayList fragments = new ArrayList<>();


    /**
     * Reassigned for each page in addPageFragment. Each transaction is committed before the next
     * one is begun.
     */
    public FragmentTransaction fragmentTransaction;
    /**
     * Page urls in tab order, kept in step with fragments.
     */
    public List pageUrls = new ArrayList<>();
    /**
     * loadMiniAppInfo sets this to the whole info object, but showMainFragment sets it to only the
     * pageInfo object, so its shape depends on which path ran last.
     */
    public JSONObject pageInfoObject;

    /**
     * Shake detection state, set up only by initShakeSensor. shakeCount counts detected shakes and
     * is not reset anywhere in this class.
     */
    public SensorManager sensorManager;

    public Sensor accelerometer;
    public Vibrator vibrator;

    public SensorEventListener shakeListener;
    public int shakeCount = 0;

    public ConstraintLayout miniMainLayout;

    /**
     * Must run after setContentView, since each lookup searches the inflated pop_half_screen
     * layout. The five content frames each hold one tab page.
     */
    public final void bindViews() {
        contentFrame1 = findViewById(R.id.content);
        contentFrame2 = findViewById(R.id.content2);
        contentFrame3 = findViewById(R.id.content3);
        contentFrame4 = findViewById(R.id.content4);
        contentFrame5 = findViewById(R.id.content5);

        bottomNavLayout = findViewById(R.id.bottom_nl);
        iconImage = findViewById(R.id.img_half_screen);
        nameText = findViewById(R.id.tv_name_half_screen);
        operationLayout = findViewById(R.id.half_screen_operation_view);
        halfScreenContentLayout = findViewById(R.id.cl_content_half_screen);
        capsuleLayout = findViewById(R.id.half_screen_capsule_view);
        moreButtonLayout = findViewById(R.id.rl_more_half_screen);
        closeButtonLayout = findViewById(R.id.rl_close_half_screen);
        aboutUsLayout = findViewById(R.id.rl_about_us_half);
        topLayout = findViewById(R.id.cl_top_half_screen);
        miniMainLayout = findViewById(R.id.layout_half_mini_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadCount counts live instances and openCount counts launches. The increment comes
        // before the test, so the first instance sees 1 both here and in the branch further down.
        MainApplication.CacheState.loadCount = MainApplication.CacheState.loadCount + 1;
        MainApplication.CacheState.openCount++;
        if (MainApplication.CacheState.loadCount == 1) {
            // Only the root slides up from the bottom; pushed instances keep the default
            // transition.
            overridePendingTransition(R.anim.slide_in_bottom, 0);
        }
        getSupportFragmentManager();
        setContentView(R.layout.pop_half_screen);
        bindViews();
        // Registered so the close button can finish every stacked instance at once through
        // finishAll; it is removed again in onDestroy.
        MiniActivityStack.add(this);
        //状态栏高度
        int statusBarHeightPixel = getStatusBarHeight();
        //设置操作栏距上边距
        ConstraintLayout.LayoutParams operationLayoutParams = (ConstraintLayout.LayoutParams) operationLayout.getLayoutParams();
        // Pushes the operation bar below the status bar, with a 10 px right margin. For example, a
        // 63 px status bar gives a 63 px top margin.
        operationLayoutParams.setMargins(0, statusBarHeightPixel, 10, 0);
        operationLayout.setLayoutParams(operationLayoutParams);

        //半屏高度设置为全尺寸的80%
        int screenHeightPixelsNum = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Example: a display 2400 px tall gives 1920 px, and the cast drops any fraction.
        int contentHeightNum = (int) (screenHeightPixelsNum * 0.8);
        ConstraintLayout.LayoutParams contentLayoutParams = (ConstraintLayout.LayoutParams) halfScreenContentLayout.getLayoutParams();
        contentLayoutParams.height = contentHeightNum;
        // Anchoring to the parent's bottom keeps the sheet against the bottom edge, with the
        // remaining 20% of the height above it.
        contentLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        halfScreenContentLayout.setLayoutParams(contentLayoutParams);

        //小程序在其他位置点击唤起小程序代码
        if (getIntent() != null) {
            // bundle comes from a separate getExtras call, so the null check on the second call
            // also guards bundle.
            Bundle bundle = getIntent().getExtras();
            if (getIntent().getExtras() != null) {
                if (bundle.containsKey("jumpMiniObj")) {
                    jumpData = bundle.getString("jumpMiniObj");
                }
            }
        }
        // The root instance only shows the tab bar here. Its tabs and fragments are built later
        // from onResume, once MiniAppDownloader reports ready or updated. Pushed instances build their
        // single page right away.
        if (1 == MainApplication.CacheState.loadCount) {
            bottomNavLayout.setVisibility(View.VISIBLE);
        } else {
            Intent intent = getIntent();
            if (getIntent() != null) {
                Bundle bundle = intent.getExtras();
                // The aboutUs extra is only tested for presence, and its value is never read.
                if (getIntent().getExtras() != null && bundle.containsKey("aboutUs")) {
                    showAboutUsFragment();
                } else {
                    bottomNavLayout.setVisibility(View.GONE);
                    // Pushed page instances hide the tab bar and show the page that
                    // CacheState.page names.
                    showMainFragment();
                }
            }
        }
        closeButtonLayout.setOnClickListener(v -> {
            // The background is cleared before every stacked instance is finished, then this one
            // leaves with the slide-down animation.
            miniMainLayout.setBackgroundColor(Color.TRANSPARENT);
            MiniActivityStack.finishAll();
            overridePendingTransition(0, R.anim.slide_out_bottom);
        });

        moreButtonLayout.setOnClickListener(v -> {
            showMoreMenu();
        });

        aboutUsLayout.setOnClickListener(v -> {
            // Opens the about page as a new pushed instance. Because loadCount is then above 1,
            // its onCreate takes the aboutUs branch.
            Intent intent = new Intent(HalfAppActivity.this, HalfAppActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("aboutUs", "aboutUs");
            //Put parameters in an Intent
            intent.putExtras(bundle);
            startActivity(intent);
        });
    }

    /**
     * Builds a fresh five-cell grid sheet on each call. The third argument of addItem becomes the
     * cell's tag, which the click listener switches on, and tags 3 and 4 have no case, so tapping
     * them only dismisses the sheet.
     */
    public final void showMoreMenu() {
        QMUIBottomSheet.BottomGridSheetBuilder builder = new QMUIBottomSheet.BottomGridSheetBuilder(this);
        builder.addItem(R.drawable.aboutus, "关于", 0, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.refresh, "刷新", 1, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.setting, "设置", 2, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.empty, "", 3, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.empty, "", 4, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .setAddCancelBtn(true)
                .setSkinManager(QMUISkinManager.defaultInstance(this))
                .setOnSheetItemClickListener((dialog, itemView) -> {
                    dialog.dismiss();
                    // The tag is the integer passed as the third argument of addItem, 0 to 4.
                    int tag = (Integer) itemView.getTag();
                    switch (tag) {
                        case 0:
                            // Same as the about button: a new pushed instance with the aboutUs
                            // extra.
                            Intent intent = new Intent(HalfAppActivity.this, HalfAppActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("aboutUs", "aboutUs");
                            //Put parameters in an Intent
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        case 1:
                            FragmentManager fm = getSupportFragmentManager();
                            // Refresh applies to the shown page: the selected tab's page on the root
                            // instance, else the main frame. The about page is a different fragment
                            // type and is skipped, which avoids a cast failure. The page is only
                            // reloaded while it is visible.
                            Object shown = fragments.isEmpty() ? fm.findFragmentById(R.id.content) : fragments.get(selectedTab);
                            if (!(shown instanceof AboutUsFragment)) {
                                MiniAppFragment fragment = (MiniAppFragment) shown;
                                if (fragment != null && fragment.isVisible()) {
                                    WebView webView = fragment.getWebView();
                                    webView.reload();
                                }
                            }
                            break;
                        case 2:
                            // Settings opens EmpowerActivity and passes the current mini app name
                            // as its id extra.
                            intent = new Intent(HalfAppActivity.this, EmpowerActivity.class);
                            bundle = new Bundle();
                            bundle.putString("id", MainApplication.CacheState.name);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                    }

                });
        QMUIBottomSheet qmuiBottomSheet = builder.build();
        qmuiBottomSheet.show();
    }


    /**
     * Looks up the platform dimen by name. It returns 0 when that resource is absent, and the
     * operation bar then sits at the very top.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // 获取状态栏高度
            statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume of the root, so each return to it checks again for updates. Pushed
        // instances skip the check.
        if (1 == MainApplication.CacheState.loadCount) {
            ViewGroup viewGroup = findViewById(R.id.layout_half_mini_main);
            DownloadCallback callback = new DownloadCallback() {
                @Override
                public void onSuccess() {
                    // onSuccess may be called off the main thread, so it is moved to the UI
                    // thread. onUpToDate calls loadMiniAppInfo directly, so it must be called on the
                    // main thread.
                    runOnUiThread(() -> {
                        // onMiniAppUpdated runs first, so pages already shown reload before the
                        // header is refreshed.
                        onMiniAppUpdated();
                        loadMiniAppInfo();
                    });
                }

                @Override
                public void onUpToDate() {
                    // This path skips onMiniAppUpdated, so pages already shown are not reloaded
                    // when nothing changed.
                    loadMiniAppInfo();
                }

                @Override
                public void onFail() {
                    // On failure only a toast is shown, so on a first open no tabs or pages are
                    // built.
                    ToastUtil.show("小程序加载失败");
                }
            };
            // The downloader gets the root layout and the mini app name from CacheState. Which
            // callback it fires decides whether shown pages are reloaded before the info is
            // loaded.
            MiniAppDownloader appCheck = new MiniAppDownloader(this, viewGroup, MainApplication.CacheState.name, callback);
            appCheck.checkUpdate();
        }
    }

    /**
     * Copies name, icon, introduction and entity name from MiniAppInfo.json into the fragment's
     * arguments and hides the top header while the about page shows. A missing key or malformed
     * JSON escapes as RuntimeException, so the fragment is then never committed.
     */
    public void showAboutUsFragment() {
        Fragment fragment = AboutUsFragment.newInstance();
        // Added to fragments so that the refresh menu item finds an AboutUsFragment at selectedTab
        // 0 and skips it.
        fragments.add(fragment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        try {
            // With a mini app named demo, this reads MiniApp/demo/MiniAppInfo.json under the
            // external files directory.
            String json = AppUtils.readFileText(getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/MiniAppInfo.json");
            JSONObject jsonObject = new JSONObject(json);
            String miniAppName = jsonObject.getString("miniAppName");
            String miniAppIcon = jsonObject.getString("miniAppIcon");
            String miniAppProjectIntroduction = jsonObject.getString("miniAppProjectIntroduction");
            String miniAppEntityName = jsonObject.getString("miniAppEntityName");
            Bundle bundle = new Bundle();
            bundle.putString("miniAppName", miniAppName);
            bundle.putString("miniAppProjectIntroduction", miniAppProjectIntroduction);
            bundle.putString("miniAppEntityName", miniAppEntityName);
            bundle.putString("miniAppIcon", miniAppIcon);
            fragment.setArguments(bundle);
            topLayout.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The aboutUs tag keeps this fragment out of the search for the mini tag in
        // onMiniAppUpdated.
        fragmentTransaction.replace(R.id.content, fragment, "aboutUs");
        fragmentTransaction.commit();
    }

    /**
     * Reloads every fragment tagged mini when the MiniUpDate value read from MMKV is non-zero,
     * then stores 1. A stored 0 therefore skips the reload and the toast once, and every later
     * call reloads them.
     */
    public final void onMiniAppUpdated() {
        int code = (int) AppUtils.getMmkvValue(this, getString(R.string.mini_app_name), "MiniUpDate", AppUtils.StorageType.Int);
        if (code != 0) {
            runOnUiThread(() -> {
                // getFragments lists only fragments added to this activity's own manager, so pages
                // of other stacked instances are not reloaded here.
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragmentList) {
                    // The mini tag is used for every tab page and for the single pushed page, so
                    // one check covers both.
                    if ("mini".equals(fragment.getTag())) {
                        MiniAppFragment miniAppFragment = (MiniAppFragment) fragment;
                        miniAppFragment.reloadPage();
                    }
                }
                ToastUtil.show("更新完成");
            });
        }
        AppUtils.putMmkvValue(this, getString(R.string.mini_app_name), "MiniUpDate", 1);
    }

    /**
     * Reads MiniAppInfo.json, publishes the title and icon file name into CacheState, fills the
     * header, sets tab bar visibility from singlePage, builds tabs once and then schedules the
     * pending-page launch. Any missing key logs the JSONException and stops the rest of the
     * method, scheduleRelaunch included.
     */
    public void loadMiniAppInfo() {
        String json = AppUtils.readFileText(getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/MiniAppInfo.json");
        try {
            JSONObject jsonObject = new JSONObject(json);
            pageInfoObject = new JSONObject(json);
            String data = jsonObject.getString("data");
            String pageInfo = jsonObject.getString("pageInfo");
            String miniAppName = jsonObject.getString("miniAppName");
            // CacheState.title and path are what showMainFragment later reads for the header of
            // pushed pages.
            MainApplication.CacheState.title = miniAppName;
            String miniAppIcon = jsonObject.getString("miniAppIcon");
            MainApplication.CacheState.path = miniAppIcon;
            // Example: an icon value of logo.png for a mini app named demo resolves to
            // MiniApp/demo/logo.png under the external files directory.
            String iconePath = getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/" + miniAppIcon;
            nameText.setText(miniAppName);
            Glide.with(this).asBitmap().load(iconePath).into(iconImage);
            // This local shadows the field set above: the field keeps the whole file, and this one
            // holds only pageInfo.
            JSONObject pageInfoObject = new JSONObject(pageInfo);
            // Only the exact string "1" counts as single page; any other value, such as "0" or
            // "true", keeps the bar visible. A missing singlePage key throws.
            boolean isSinglePage = "1".equals(jsonObject.getString("singlePage"));
            //开启了单页面
            if (isSinglePage) {
                bottomNavLayout.setVisibility(View.GONE);
            } else {
                bottomNavLayout.setVisibility(View.VISIBLE);
            }

            // Tabs are only built once. Later calls to onResume or onSuccess refresh the header
            // but leave the existing tabs and fragments alone.
            if (bottomNavLayout.getChildCount() == 0) {
                // Each entry in data needs the keys Url, IconNoamal, IconSelected, TextInfo,
                // BgColor, TextColorSelect and TextColorNormal, which the tab code reads.
                tabArray = new JSONArray(data);
                // Fragment i and tab view i share index i, which keeps fragments, pageUrls and the
                // tab bar's children in step.
                for (int i = 0; i < tabArray.length(); i++) {
                    JSONObject tabMenuObject = tabArray.getJSONObject(i);
                    //Fragment Dynamics Generation
                    addPageFragment(pageInfoObject, tabMenuObject.getString("Url"), i);
                    // Dynamics generation menu
                    addTabView(tabMenuObject, i);
                }
            }
            scheduleRelaunch();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Configure a navigation label
    public final void addTabView(JSONObject tabMenuObject, int index) throws JSONException {
        // Inflates one tab cell without attaching it, and adds it only after its click listener is
        // set. Tab 0 starts selected with switchPage false, so frame visibility stays as the
        // layout defines it; other tabs load their normal icon.
        LinearLayout tabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, bottomNavLayout, false);
        ImageView tabImage = tabView.findViewById(R.id.tabImg);
        TextView tabText = tabView.findViewById(R.id.tabText);
        if (index == 0) {
            selectTab(index, tabImage, tabText, false);
        } else {
            // Glide refuses to start a load for a destroyed activity, so this guard stops a late
            // callback from throwing.
            if (!isDestroyed()) {
                Glide.with(this).load("file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/" + tabMenuObject.getString("IconNoamal")).into(tabImage);
            }
        }
        // Every tab sets the bar background, so the last tab's BgColor is the one that shows.
        // parseColor throws on a colour string it cannot read.
        bottomNavLayout.setBackgroundColor(Color.parseColor(tabMenuObject.getString("BgColor")));
        tabText.setText(tabMenuObject.getString("TextInfo"));
        tabView.setOnClickListener(v -> {
            // Tapping the tab that is already selected does nothing; any other tab is highlighted
            // and its frame shown.
            if (selectedTab != index) {
                selectTab(index, tabImage, tabText, true);
            }
        });
        bottomNavLayout.addView(tabView);
    }


    /**
     * Creates the MiniAppFragment for one tab. pageIndex is one-based, so position 0 gets 1. Its
     * arguments come from pageInfo under the tab's Url key, and a missing key throws before the
     * commit, after the fragment is already in fragments and pageUrls.
     */
    public final void addPageFragment(JSONObject jsonPageInfo, String pageUrl, int position) throws JSONException {
        MiniAppFragment fragment = MiniAppFragment.newInstance();
        fragment.pageIndex = (position + 1);
        fragments.add(fragment);
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        pageUrls.add(pageUrl);
        // getString returns the entry as JSON text, which is then parsed into its own object.
        String pageJson = jsonPageInfo.getString(pageUrl);
        JSONObject jObject = new JSONObject(pageJson);
        Bundle bundle = new Bundle();
        bundle.putString("Url", pageUrl);
        bundle.putString("preferredStatusBarStyle", jObject.getString("preferredStatusBarStyle"));
        bundle.putString("title", jObject.getString("title"));
        bundle.putString("navBarStype", jObject.getString("navBarStype"));
        bundle.putString("navBackColor", jObject.getString("navBackColor"));
        bundle.putString("titleColor", jObject.getString("titleColor"));
        fragment.setArguments(bundle);
        // Position i goes into frame i+1, from content to content4. Each page has its own frame,
        // so switching tabs only toggles frame visibility.
        if (position == 0) {
            fragmentTransaction.replace(R.id.content, (Fragment) fragments.get(position), "mini");
        } else if (position == 1) {
            fragmentTransaction.replace(R.id.content2, (Fragment) fragments.get(position), "mini");
        } else if (position == 2) {
            fragmentTransaction.replace(R.id.content3, (Fragment) fragments.get(position), "mini");
        } else if (position == 3) {
            fragmentTransaction.replace(R.id.content4, (Fragment) fragments.get(position), "mini");
        }
        fragmentTransaction.commit();
    }

    /**
     * Builds the single page of a pushed instance. The header comes from CacheState title and
     * path, which the root's loadMiniAppInfo set earlier, not from the file.
     */
    public void showMainFragment() {
        Fragment fragment = MiniAppFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment, "mini");
        fragmentTransaction.commit();
        try {
            String json = AppUtils.readFileText(getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/MiniAppInfo.json");
            JSONObject jsonObject = new JSONObject(json);
            String pageInfo = jsonObject.getString("pageInfo");
            String iconePath = getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/" + MainApplication.CacheState.path;
            nameText.setText(MainApplication.CacheState.title);
            Glide.with(this).asBitmap().load(iconePath).into(iconImage);

            pageInfoObject = new JSONObject(pageInfo);
            // cacheState.page picks which page of pageInfo this pushed instance shows. It must
            // be set before the instance is started, as scheduleRelaunch does.
            String pageJson = pageInfoObject.getString(MainApplication.CacheState.page);
            JSONObject jObject = new JSONObject(pageJson);
            Bundle bundle = new Bundle();
            // Url here is the mini app name, unlike tab pages where it is the page url, and main
            // is 2 only on this path.
            bundle.putString("Url", MainApplication.CacheState.name);
            bundle.putString("main", "2");
            bundle.putString("preferredStatusBarStyle", jObject.getString("preferredStatusBarStyle"));
            bundle.putString("title", jObject.getString("title"));
            bundle.putString("navBarStype", jObject.getString("navBarStype"));
            bundle.putString("navBackColor", jObject.getString("navBackColor"));
            bundle.putString("titleColor", jObject.getString("titleColor"));
            // isBack and backFun are optional and are passed on only when present.
            if (jObject.has("isBack")) {
                bundle.putString("isBack", jObject.getString("isBack"));
            }
            if (jObject.has("backFun")) {
                bundle.putString("backFun", jObject.getString("backFun"));
            }
            fragment.setArguments(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for requests that IntentIntegrator did not start, which
        // sends control to the photo branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                ToastUtil.show("取消扫描");
            } else {
                // JSONObject.quote wraps the scanned text in double quotes and escapes it, so text
                // such as a"b stays one JS string argument.
                evaluateJs("GetScanQR(" + JSONObject.quote(result.getContents()) + ")");
            }
        } else {
            // Request code 0 returns a picture written to appState.webDir. Request code 188
            // returns a PictureSelector selection, and only the first item is used. Both compress
            // the image and pass its file URI to AppUpload on the current page.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                if (MainApplication.AppState.photoFile != null) {
                    // post runs the Runnable directly; the handler's handleMessage below is not
                    // called for posted Runnables.
                    handler.post(() -> {
                        try {
                            File f = AppUtils.compressImage(HalfAppActivity.this, MainApplication.AppState.photoFile.getAbsolutePath(), MainApplication.AppState.photoFile.getName(), MainApplication.AppState.imageQuality);
                            if (f != null) {
                                evaluateJs("AppUpload('file://" + f.getAbsolutePath() + "')");
                            }
                        } catch (IOException io) {
                            io.printStackTrace();
                        }
                    });
                }
            } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                List<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
                if (selectList != null && selectList.size() > 0) {
                    LocalMedia media = selectList.get(0);
                    handler.post(() -> {
                        try {
                            File f = AppUtils.compressImage(HalfAppActivity.this, media.getRealPath(), media.getFileName(), MainApplication.AppState.imageQuality);
                            if (f != null) {
                                evaluateJs("AppUpload('file://" + f.getAbsolutePath() + "')");
                            }
                        } catch (IOException io) {
                            io.printStackTrace();
                        }
                    });
                }
            }
        }
        // Runs for every result, scan and photo ones included; a non-null script is evaluated in
        // the current page.
        String ocrScript = OcrClient.onActivityResult(requestCode, resultCode);
        if (ocrScript != null) {
            evaluateJs(ocrScript);
        }
    }

    /**
     * Bound to the looper of the thread that builds the activity. Any message, whatever its what,
     * starts a new pushed instance carrying the stored callbackSuccess value as the Url extra.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String successUrl = (String) AppUtils.getMmkvValue(HalfAppActivity.this, getString(R.string.userdata), "callbackSuccess", AppUtils.StorageType.String);
            String failUrl = (String) AppUtils.getMmkvValue(HalfAppActivity.this, getString(R.string.userdata), "callbackFail", AppUtils.StorageType.String);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setClass(HalfAppActivity.this, HalfAppActivity.class);
            bundle.putString("Url", successUrl);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    //Listen to click the label and switch pages
    public final void selectTab(int index, ImageView tabImage, TextView tabText, boolean switchPage) {
        // Highlights tab index and restores the previous tab's normal look. Example: going from
        // tab 0 to tab 2 loads entry 2's IconSelected into the tapped image and entry 0's
        // IconNoamal into the old one. Any failure, such as a bad colour string, is caught and
        // logged, and the steps after it are skipped.
        try {
            if (isDestroyed()) return;
            Glide.with(this)
                    .load("file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/" + tabArray.getJSONObject(index).getString("IconSelected"))
                    .into(tabImage);
            tabText.setTextColor(Color.parseColor(tabArray.getJSONObject(index).getString("TextColorSelect")));
            // Still reads the old selectedTab, since the fields are updated only after this block.
            if (selectedTabImage != null) {
                Glide.with(this)
                        .load("file://" + getExternalFilesDir(null).getPath() + "/MiniApp/" + MainApplication.CacheState.name + "/" + tabArray.getJSONObject(selectedTab).getString("IconNoamal"))
                        .into(selectedTabImage);
                selectedTabText.setTextColor(Color.parseColor(tabArray.getJSONObject(selectedTab).getString("TextColorNormal")));
            }
            selectedTab = index;
            selectedTabImage = tabImage;
            selectedTabText = tabText;
            // With switchPage set, only the chosen frame is shown. The index is also stored in
            // cacheState.position, which evaluateJs uses to pick the WebView of the root instance.
            if (switchPage) {
                if (index == 0) {
                    contentFrame1.setVisibility(View.VISIBLE);
                    contentFrame2.setVisibility(View.GONE);
                    contentFrame3.setVisibility(View.GONE);
                    contentFrame4.setVisibility(View.GONE);
                    MainApplication.CacheState.position = index;
                } else if (index == 1) {
                    contentFrame1.setVisibility(View.GONE);
                    contentFrame2.setVisibility(View.VISIBLE);
                    contentFrame3.setVisibility(View.GONE);
                    contentFrame4.setVisibility(View.GONE);
                    MainApplication.CacheState.position = index;
                } else if (index == 2) {
                    contentFrame1.setVisibility(View.GONE);
                    contentFrame2.setVisibility(View.GONE);
                    contentFrame3.setVisibility(View.VISIBLE);
                    contentFrame4.setVisibility(View.GONE);
                    MainApplication.CacheState.position = index;
                } else if (index == 3) {
                    contentFrame1.setVisibility(View.GONE);
                    contentFrame2.setVisibility(View.GONE);
                    contentFrame3.setVisibility(View.GONE);
                    contentFrame4.setVisibility(View.VISIBLE);
                    MainApplication.CacheState.position = index;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //When authorized, open the pending page two seconds after the first launch
    public void scheduleRelaunch() {
        String isAuthorization = (String) AppUtils.getMmkvValue(this, getString(R.string.mini_app_name), "isAuthorization", AppUtils.StorageType.String);
        // An empty string means not authorized. Only the root instance schedules this. After two
        // seconds, a pending cacheState.pendingPage, with its quotes removed, becomes the page for a
        // new pushed instance. The pendingPage is then cleared so the page opens only once.
        if (!"".equals(isAuthorization)) {
            if (MainApplication.CacheState.loadCount == 1) {
                // Each call makes its own single-thread scheduler. Calling shutdown right after
                // schedule still lets the delayed task run, because delayed tasks survive shutdown
                // by default, and the thread ends after that task.
                ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
                // The task runs on the executor thread, not the UI thread, and only touches
                // CacheState and startActivity.
                timer.schedule(() -> {
                    if (!"".equals(MainApplication.CacheState.pendingPage)) {
                        // Example: a stored value of "detail", quotes included, becomes detail.
                        MainApplication.CacheState.page = MainApplication.CacheState.pendingPage.replace("\"", "");
                        Intent intent = new Intent(this, HalfAppActivity.class);
                        startActivity(intent);
                        MainApplication.CacheState.pendingPage = "";
                    }
                }, 2, TimeUnit.SECONDS);
                timer.shutdown();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Does nothing when initShakeSensor never ran, since the method checks its fields for
        // null.
        unregisterShakeListener();
        MainApplication.CacheState.loadCount = MainApplication.CacheState.loadCount - 1;
        MiniActivityStack.remove(this);
        // When the last instance goes, the shared WebView cache and the tab position are reset, so
        // the next launch starts as a fresh root.
        if (MainApplication.CacheState.loadCount == 0) {
            MainApplication.CacheState.cacheMap.clear();
            MainApplication.CacheState.entries.clear();
            MainApplication.CacheState.position = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // The root instance closes with the slide-down animation. Pushed instances only close on
        // back when cacheState.backEnabled is true, otherwise back is ignored.
        if (1 == MainApplication.CacheState.loadCount) {
            finish();
            overridePendingTransition(0, R.anim.slide_out_bottom);
        } else {
            if (MainApplication.CacheState.backEnabled) {
                finish();
            }
        }
    }

    /**
     * Finds the target WebView in CacheState.cacheMap. On the root it uses the key stored in
     * entries at the selected tab position; on a pushed instance it uses the live count as a
     * string, for example "3" while three instances exist. Without a match, the script is dropped.
     */
    public final void evaluateJs(String js) {
        WebView webView = null;
        if (1 == MainApplication.CacheState.loadCount) {
            webView = (WebView) MainApplication.CacheState.cacheMap.get(MainApplication.CacheState.entries.get(MainApplication.CacheState.position));
        } else
            webView = (WebView) MainApplication.CacheState.cacheMap.get(String.valueOf(MainApplication.CacheState.loadCount));
        if (webView != null) {
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Sets up shake detection and registers it at once. If getDefaultSensor returns null,
     * registerShakeListener does nothing.
     */
    public void initShakeSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2] - SensorManager.GRAVITY_EARTH;
                // A shake is any axis above 14 m/s², with gravity removed from z only, which
                // assumes the phone lies roughly flat. Example: x of 15 triggers, while a raw z of
                // 20 gives about 10.19 and does not.
                boolean isShaking = (Math.abs(x) > 14 | Math.abs(y) > 14 | Math.abs(z) > 14);
                if (isShaking) {
                    shakeCount++;
                    // vibrator is assigned in registerShakeListener at registration, so it is set
                    // by the time events arrive.
                    vibrator.vibrate(500); // 震动的时长，单位是毫秒
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // 不需要实现
            }
        };
        registerShakeListener();
    }

    public void registerShakeListener() {
        if (sensorManager != null && accelerometer != null && shakeListener != null) {
            // SENSOR_DELAY_UI asks for a rate suited to UI updates, which is enough to catch a
            // shake.
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void unregisterShakeListener() {
        if (sensorManager != null && accelerometer != null && shakeListener != null) {
            sensorManager.unregisterListener(shakeListener, accelerometer);
        }
    }

    /**
     * Starts a QR-only scan in CustomCaptureActivity. The result comes back through
     * onActivityResult, where IntentIntegrator.parseActivityResult recognises it and the text is
     * passed to GetScanQR.
     */
    public void startScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CustomCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.initiateScan();
    }

    /**
     * Lets the user pick one image from the system gallery. Only the first result is used: it is
     * decoded, encoded to base64, prefixed as a PNG data URL and passed to GetImgPath, and a file
     * that cannot be decoded is ignored.
     */
    public void pickImageFromGallery() {
        PictureSelector.create(this).openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .forSystemResultActivity(new OnResultCallbackListener() {
                    @Override
                    public void onResult(ArrayList list) {
                        LocalMedia result = (LocalMedia) list.get(0);
                        Bitmap bitmap = BitmapFactory.decodeFile(result.getRealPath());
                        if (bitmap == null) return;
                        String base64 = AppUtils.bitmapToBase64(bitmap);
                        base64 = "data:image/png;base64," + base64;
                        // Recycled once encoded, since only the string is needed afterwards.
                        bitmap.recycle();
                        evaluateJs("GetImgPath('" + base64 + "')");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Captures a new photo with PictureSelector's camera, and the first result goes through the
     * same decode, base64 and GetImgPath steps as the gallery path.
     */
    public void openCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(ArrayList list) {
                        LocalMedia result = (LocalMedia) list.get(0);
                        Bitmap bitmap = BitmapFactory.decodeFile(result.getRealPath());
                        if (bitmap == null) return;
                        String base64 = AppUtils.bitmapToBase64(bitmap);
                        base64 = "data:image/png;base64," + base64;
                        bitmap.recycle();
                        evaluateJs("GetImgPath('" + base64 + "')");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }
}
