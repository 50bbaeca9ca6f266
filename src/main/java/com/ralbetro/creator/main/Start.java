/*
 * Runs the first screen. It loads the app's system settings, decides where to go next and, on a
 * first install, shows a swipeable set of guide images. The settings JSON comes from MMKV under
 * "SystemSet" or, when nothing is stored, from an asset of that name. applySystemSet copies its
 * fields into MainApplication.AppState, and routeAfterSet then chooses WaitActivity, MainActivity
 * or the guide pager. The pager, the dot indicators and the page listener all take their size from
 * AppState.afterStartPhotos, so that array must be set before initPager and addIndicators run. A
 * swipe or a tap on a dot calls onPageChosen, which keeps the highlighted dot and the shown page
 * in step, and a tap on the last image opens MainActivity.
 */
package com.ralbetro.creator.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.MainActivity;
import com.ralbetro.creator.actitivy.WaitActivity;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.viewpager.widget.PagerAdapter;
import unnamed.ToastUtil;

public class Start extends AppCompatActivity {

    public ViewPager viewPager;
    public LinearLayout indexLayout;
    /**
     * Created in loadSystemSet and dismissed in routeAfterSet.
     */
    public ProgressDialog loadingDialog; // 加载框
    public int selectPos = 0;
    /**
     * Holds the PageSDK array from the last applySystemSet. It is stored only on this activity
     * instance, not in AppState.
     */
    public JSONArray pageSdk;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Lets the layout draw behind the status bar, which is made transparent next, so the
        // images reach the top edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        bindViews(); // 根据布局获取相应控件
        // Restored in a fresh process the launcher has not set afterStartPhotos: the system set is
        // loaded (and routed) first.
        if (MainApplication.AppState.afterStartPhotos == null) {
            loadSystemSet();
        }
        // These run even after loadSystemSet has routed. On a first install they build again the
        // pager and indicators that routeAfterSet already built.
        initPager(); // 初始化 viewPager 控件设置
        // One dot per entry, matching the adapter's page count.
        addIndicators(MainApplication.AppState.afterStartPhotos.length()); // 最下方的选中区域
        registerPageListener(); // 监听某一页被选中
    }

    /*
    权限申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 with the first permission granted reloads the system set. Any other
        // result, including an empty grant array, only shows a toast.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadSystemSet();
        } else {
            ToastUtil.show("应用必须获得写入文件权限才能正常使用!");
        }
    }

    /*
     * 页面从后台恢复执行
     */
    @Override
    public void onStart() {
        super.onStart();

        // A stored "1" under Retry means the main screen should open at once. The flag is set back
        // to "0" first, so one stored "1" redirects only once.
        String retryStr = (String) AppUtils.getMmkvValue(this, getString(R.string.userdata), "Retry", AppUtils.StorageType.String);
        if (retryStr != "" && retryStr.equals("1")) {
            AppUtils.putMmkvValue(this, getString(R.string.userdata), "Retry", "0");
            openMainActivity();
        }
    }

    public final void openMainActivity() {

        // The app info list is kept in MMKV. When nothing is stored, it is taken from the "data"
        // field of the bundled asset and written back, so later launches read the stored copy.
        String appInfoListStr = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), getString(R.string.request_infolist), AppUtils.StorageType.String);
        if (appInfoListStr == "") {
            String appListText = Function.readAssetText(Start.this, getString(R.string.request_infolist));
            try {
                appInfoListStr = new JSONObject(appListText).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 写入本地
            AppUtils.putMmkvValue(Start.this, getString(R.string.application_name), getString(R.string.request_infolist), appInfoListStr);
        }

        try {
            // Malformed list text leaves AppState.appInfoList as it was (null in a fresh process),
            // and MainActivity still opens.
            MainApplication.AppState.appInfoList = new JSONArray(appInfoListStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startActivity(new Intent(Start.this, MainActivity.class));
        // Finishing removes Start from the back stack, so Back from MainActivity does not return
        // to the guide.
        Start.this.finish(); // 退出 start activity
    }

    public final void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        indexLayout = findViewById(R.id.indexLayout);
    }

    /**
     * Needs the loadingDialog that loadSystemSet created. For example, with isInStalled true and
     * StartAdPhoto "", it goes straight to MainActivity.
     */
    public final void routeAfterSet() {

        loadingDialog.dismiss(); // 关闭加载框

        boolean isInStalled = (Boolean) AppUtils.getMmkvValue(this, getString(R.string.application_name), "isInStalled", AppUtils.StorageType.Boolean);

        if (isInStalled) {
            // 非第一次加载
            if (!TextUtils.isEmpty(MainApplication.AppState.startAdPhoto)) {

                // 存在广告图片,重定向至等待页面,否则进入主页面
                Intent waitIntent = new Intent();
                waitIntent.setClass(Start.this, WaitActivity.class);
                startActivity(waitIntent);
                Start.this.finish(); // 退出 start activity

            } else {
                // 广告图片为空则直接进入主界面
                openMainActivity();
            }
        } else {
            // 第一次加载, 记录为已经安装过
            AppUtils.putMmkvValue(this, getString(R.string.application_name), "isInStalled", true);

            // 如果 afterStartPhotos 包含内容则加载,否则直接进入 main 页面
            if (MainApplication.AppState.afterStartPhotos.length() > 0) {
                // Calling these a second time replaces the page listener and the row of indicators.
                bindViews(); // 根据布局获取相应控件
                initPager(); // 初始化 viewPager 控件设置
                addIndicators(MainApplication.AppState.afterStartPhotos.length()); // 最下方的选中区域
                registerPageListener(); // 监听某一页被选中
            } else {
                openMainActivity();
            }
        }
    }

    public final void loadSystemSet() {

        // 设置正在加载
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.show();

        // Same stored-then-asset pattern as openMainActivity, under the key "SystemSet" in the
        // application_name store.
        String appSetting = (String) AppUtils.getMmkvValue(this, getString(R.string.application_name), "SystemSet", AppUtils.StorageType.String);
        if (appSetting == "") {
            String appSettingText = Function.readAssetText(Start.this, "SystemSet");
            try {
                appSetting = new JSONObject(appSettingText).getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 写入本地
            AppUtils.putMmkvValue(Start.this, getString(R.string.application_name), "SystemSet", appSetting);
        }

        try {
            // If the text is not a JSON object, nothing is applied, routeAfterSet is not reached
            // and the dialog stays open.
            applySystemSet(new JSONObject(appSetting));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void applySystemSet(JSONObject response) {
        try {
            // getInt, getString and getJSONArray throw on a missing key. The first missing key
            // stops the copy, leaving the fields before it set and doing no routing.
            MainApplication.AppState.isLeftSide = response.getInt("IsLeftSide");
            MainApplication.AppState.leftSideUrl = response.getString("LeftSideUrl");
            MainApplication.AppState.startAdPhoto = response.getString("StartAdPhoto");
            MainApplication.AppState.startAdUrl = response.getString("StartAdUrl");
            MainApplication.AppState.afterStartPhotos = response.getJSONArray("AfterStartPhotos");
            MainApplication.AppState.connectErrUrl = response.getString("ConnectErrUrl");

            pageSdk = response.getJSONArray("PageSDK");

            if (Function.isNetworkAvailable(Start.this)) {
                routeAfterSet();
            } else {
                routeAfterSet();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化 viewPager 控件设置
     */
    public final void initPager() {
        // The adapter reads afterStartPhotos only while it is being built, so a later change to
        // that array needs another initPager.
        viewPager.setAdapter(new ImagePagerAdapter());
    }

    /**
     * 监听某一页被选中
     */
    public final void registerPageListener() {
        // Without this clear, each call would add another listener, and onPageChosen would run
        // once per registration on every swipe.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChosen(Start.this, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 给分页视图动态添加指示器
     * @param count 指示器数量
     */
    public final void addIndicators(int count) {
        // Each indicator cell is a 25dp square holding a 5dp dot at its bottom centre, both
        // converted to pixels for the current screen.
        int intervalPx = AppUtils.dpToPx(Start.this, 25);
        int dotPx = AppUtils.dpToPx(Start.this, 5);

        // Clearing first means repeated calls leave exactly count cells.
        indexLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            // 建立相对布局容器，并设置宽高
            RelativeLayout relativeLayout = new RelativeLayout(Start.this);
            indexLayout.addView(relativeLayout, intervalPx, intervalPx);

            // 建立指示灯的布局参数
            RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(dotPx, dotPx);
            relParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  // 屏幕底部对齐
            relParam.addRule(RelativeLayout.CENTER_HORIZONTAL);  // 水平居中对齐

            View view = new View(Start.this);
            if (i == 0) {
                // 第一个指示灯为选中灯，其它均为常规灯
                view.setBackgroundResource(R.drawable.index_selected_background);
            } else {
                view.setBackgroundResource(R.drawable.index_background);
            }
            // 把指示灯添加进相对布局容器，并传入前面设置的布局参数
            relativeLayout.addView(view, relParam);

            // Copies i into a local so each click listener keeps its own position; for example,
            // the third dot selects page 2.
            int index = i;
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPageChosen(Start.this, index);
                }
            });
        }
    }

    /**
     * 选中的页下标变化后执行
     * @param position 页下标
     */
    public static void onPageChosen(Start activity, int position) {
        // Static entry point shared by the swipe listener and the dot clicks; it forwards to the
        // activity's selectPage.
        activity.selectPage(position);
    }

    /**
     * 选中某页(类中调用)
     */
    public final void selectPage(int position) {
        // Relies on each child of indexLayout being a container whose first child is the dot, as
        // addIndicators builds them. A position with no cell marks every dot unselected and leaves
        // the page unchanged; for example, position 5 with 3 cells does this.
        for (int i = 0; i < indexLayout.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) indexLayout.getChildAt(i);
            if (i == position) {
                cell.getChildAt(0).setBackgroundResource(R.drawable.index_selected_background);
                viewPager.setCurrentItem(position);
            } else {
                cell.getChildAt(0).setBackgroundResource(R.drawable.index_background);
            }
        }
    }

    /**
     * 跳转主入口的事件
     */
    public static void goToMain(Start activity) {
        // Used by the last guide image's click listener to leave for MainActivity.
        activity.openMainActivity();
    }

    /*
     * 分页图的适配过程
     */
    public class ImagePagerAdapter extends PagerAdapter {

        /**
         * One inflated page per image, all built up front. instantiateItem and destroyItem only
         * attach and detach these same views.
         */
        public List<View> viewList = new ArrayList<>();

        public ImagePagerAdapter() {
            try {
                LayoutInflater inflater = LayoutInflater.from(Start.this);
                // A JSON error at any item ends the loop, so only the pages built before it are
                // kept.
                for (int i = 0; i < MainApplication.AppState.afterStartPhotos.length(); i++) {
                    JSONObject pageObject = MainApplication.AppState.afterStartPhotos.getJSONObject(i);
                    View view = inflater.inflate(R.layout.index_layout, null);
                    ImageView imageView = view.findViewById(R.id.image);

                    // Glide.with throws for a destroyed activity, so the load is skipped in that
                    // case.
                    if (!Start.this.isDestroyed()) {
                        // Images are read from the app's external files directory. For example,
                        // Photo "a.png" loads <external files dir>/Web/a.png.
                        Glide.with(Start.this).load(Start.this.getExternalFilesDir(null).getPath() + "/Web/" + pageObject.getString("Photo")).into(imageView);
                    }

                    // 给最后一页画面设置跳转事件
                    if (i == MainApplication.AppState.afterStartPhotos.length() - 1) {
                        // Only the last page gets a click action, so with a single image that one
                        // page opens MainActivity.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goToMain(Start.this);
                            }
                        });
                    }

                    viewList.add(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the page key, which isViewFromObject then matches by
            // identity.
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
