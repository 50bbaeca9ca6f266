/*
 * Shows a map with a draggable bottom sheet holding a web page, and links the two. onCreate reads
 * the page url from the intent and sets up the map, the WebView and the sheet. It then loads the
 * page from templateLoader.getPage, or from fetchPage's callback when that is empty; loadWebPage
 * styles the title bar from JSON and loads the HTML. A keyword search turns found POIs into
 * markerOptionsList. In cluster mode each camera stop posts message 0 to refreshHandler, which
 * runs clusterMarkers on the markers on screen; with clustering off every marker is drawn. Marker
 * taps and sheet expand or collapse reach the page through AppUtils.callJs with url.
 */
package com.ralbetro.creator.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hjq.bar.TitleBar;
import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.ParentActivity;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MarkerCluster;
import unnamed.PageStatsReporter;
import com.hjq.bar.OnTitleBarListener;
import unnamed.AnalyticsTracker;
import unnamed.DrawableTarget;
import com.bumptech.glide.request.transition.Transition;
import unnamed.WebJsBridge;

/**
 * setupMapListeners registers this activity as the map's camera and marker listener, so the
 * callbacks below drive regrouping and marker reports.
 */
public class PublicMapWeb extends ParentActivity implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
    public MapView mapView = null; // 地图视图对象
    public AMap aMap; //高德地图
    public BottomSheetBehavior bottomSheetBehavior;
    public WebView webView; //web对象
    public NestedScrollView nestedScrollView; //底部嵌套滚动视图
    public TitleBar titleBar; //顶部导航栏
    public String url = ""; //web地址
    public EditText searchEditText; //搜索输入框
    public Button polymerizationButton; //将点聚合按钮
    public UiSettings uiSettings;
    public TextView cityTextView; //城市文本视图
    public ConstraintLayout cityLayout; //城市点击视图
    /**
     * screenWidth and screenHeight are the display size in pixels and bound the on-screen box in
     * clusterMarkers; mapDetailHeight is the tallest the bottom sheet may be.
     */
    public int screenWidth, screenHeight, mapDetailHeight;
    public PageStatsReporter templateLoader = null; //模板加载器
    /**
     * Holds the POI list of the last search that found any results.
     */
    public ArrayList poiResults = new ArrayList<>(); //存储poi结果
    /**
     * Every marker from the last search, kept across camera moves so clustering can be redone;
     * visibleMarkers is rebuilt from it on each clusterMarkers call.
     */
    public final ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>(); //存储所有标记点
    public final ArrayList<MarkerOptions> visibleMarkers = new ArrayList<>();
    /**
     * True groups markers and regroups them after each camera stop; false draws every marker one
     * by one.
     */
    public boolean clusterMode = true; //是否开启聚合模式

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_public_map_web);
        bindViews(); //初始化控件
        Intent intent = getIntent();//接收跳转页面
        if (intent != null && intent.getExtras() != null) {
            // url stays the empty string when the intent has no extras; it is read before
            // setupWebView, which uses it as a registry key.
            url = intent.getExtras().getString("Url");
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        mapView.onCreate(savedInstanceState);  //在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，创建地图
        initMap(); //初始化地图
        // Screen height less the status bar and 50 sp: with a 2400 px screen, an 80 px status bar
        // and 50 sp as 150 px, the sheet may be 2170 px tall.
        mapDetailHeight = screenHeight - AppUtils.getStatusBarHeight(getResources()) - AppUtils.spToPx(this, 50.0F);
        setupWebView(); //初始化web控件
        // templateLoader is created after setupWebView, but onPageFinished uses it only after a
        // page loads, and loadWebPage runs only after this assignment.
        templateLoader = new PageStatsReporter(this,
                getResources().getString(R.string.server_url), getString(R.string.application_name), getString(R.string.app_template));
        // A non-empty result from getPage is loaded at once; an empty one makes fetchPage get the
        // page and call loadWebPage with it.
        String html=templateLoader.getPage(url);
        if(!"".equals(html)){
            loadWebPage(html);
        }else {
            templateLoader.fetchPage(url, this.getString(R.string.app_kind), this::loadWebPage);
        }
        setupBottomSheet(); //初始化底部上拉视图
        //开启或关闭聚合按钮
        polymerizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning clustering off clears the clusters and draws every marker; turning it on
                // clears the map and posts message 0 so refreshHandler runs clusterMarkers.
                if (clusterMode) {
                    clusterMode = false;
                    aMap.clear();
                    aMap.addMarkers(markerOptionsList, false);
                } else {
                    clusterMode = true;
                    aMap.clear();
                    refreshHandler.sendEmptyMessage(0);
                }
            }
        });
        //搜索位置功能
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only a search key, hides the keyboard and starts a search
                // for the box's current text.
                AppUtils.hideKeyboard(searchEditText);
                String keyWord = searchEditText.getText().toString();
                PoiSearchV2.Query query = new PoiSearchV2.Query(keyWord, "", "510000");
                try {
                    PoiSearchV2 poiSearch = new PoiSearchV2(PublicMapWeb.this, query);
                    poiSearch.setOnPoiSearchListener(new PoiSearchV2.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResultV2 poiResultV2, int resultCode) {
                            // Markers are replaced only when resultCode is 1000 and at least one
                            // POI came back; otherwise the current markers stay.
                            if (resultCode == 1000) {
                                if (poiResultV2.getPois().size() > 0) {
                                    poiResults.clear();
                                    poiResults = poiResultV2.getPois();
                                    // 将poi的经纬度加入存放marker坐标的list中
                                    if (!poiResultV2.getPois().isEmpty()) {
                                        markerOptionsList.clear();
                                        addPoiMarkers(poiResultV2.getPois());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPoiItemSearched(PoiItemV2 poiItem, int resultCode) {
                        }
                    });
                    // Results arrive later in onPoiSearched; if creating PoiSearchV2 throws
                    // AMapException, the stack trace is printed and no search runs.
                    poiSearch.searchPOIAsyn();// 异步poi查询
                } catch (AMapException e) {
                    e.printStackTrace();
                }
                // Returning false leaves the editor action to its default handling.
                return false;
            }
        });
    }

    //点聚合
    public final void clusterMarkers() {
        // Each marker is projected to screen pixels with the current camera; only those inside
        // 0..screenWidth by 0..screenHeight, edges included, are grouped, so off-screen markers
        // are not drawn in cluster mode.
        Projection projection = aMap.getProjection();//投影
        visibleMarkers.clear();
        AnalyticsTracker.log("width:" + screenWidth);
        AnalyticsTracker.log("height:" + screenHeight);
        //筛选当前可视范围内的坐标
        for (MarkerOptions markerOptions : markerOptionsList) {
            Point mapPoint = projection.toScreenLocation(markerOptions.getPosition());
            if (mapPoint.x < 0 || mapPoint.y < 0 || mapPoint.x > screenWidth || mapPoint.y > screenHeight) {
                AnalyticsTracker.log("mp11111111111:" + markerOptions.getPosition());
            } else {
                visibleMarkers.add(markerOptions);
                AnalyticsTracker.log("mp22222222222:" + markerOptions.getPosition());
            }
        }
        //对点进行聚类
        ArrayList<MarkerCluster> clusters = new ArrayList<>();
        // Grouping is greedy and depends on order: each marker joins the first cluster whose
        // getBounds contains it, or starts a new one. For A, B, C where B is in A's bounds and C
        // in none, this gives {A,B} and {C}.
        for (MarkerOptions marker : visibleMarkers) {
            //如果当前群集链表内还没有群集，则添加点并构造群集
            if (clusters.size() == 0) {
                clusters.add(new MarkerCluster(this, marker, projection, 200, clusterMode));
                continue;
            }
            //遍历当前所有群集，如果当前点在任何一个群集范围内，则将点添加至群集中去
            boolean isAddToCluster = false;
            for (MarkerCluster cluster : clusters) {
                if (cluster.getBounds().contains(marker.getPosition())) {
                    cluster.addMarker(marker);
                    isAddToCluster = true;
                    break;
                }
            }
            //如果没有在群集范围，则新建一个群集
            if (!isAddToCluster) {
                clusters.add(new MarkerCluster(this, marker, projection, 200, clusterMode));
            }
        }
        //计算所有群集的位置（经纬度）
        for (MarkerCluster cluster : clusters) {
            // computePosition runs only once every visible marker has been assigned to a cluster.
            cluster.computePosition();
        }
        //添加群集
        aMap.clear();
        for (MarkerCluster cluster : clusters) {
            aMap.addMarker(cluster.getMarkerOptions());
        }
    }

    //绑定控件
    public final void bindViews() {
        // Must run right after setContentView and before initMap, setupWebView and
        // setupBottomSheet, which all use these fields.
        mapView = findViewById(R.id.mv_map);
        nestedScrollView = findViewById(R.id.map_nested);
        webView = findViewById(R.id.map_wv);
        titleBar = findViewById(R.id.map_title_bar);
        searchEditText = findViewById(R.id.et_search);
        polymerizationButton = findViewById(R.id.bt_polymerization);
        cityTextView = findViewById(R.id.map_title_city_tv);
        cityLayout = findViewById(R.id.map_title_city_cl);
    }

    //初始化地图
    public final void initMap() {
        // The null check keeps the first AMap and its listeners on repeat calls; tilt and rotate
        // gestures are turned off.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMapListeners();
            uiSettings = aMap.getUiSettings();
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
        }
    }

    //初始化地图交互
    public final void setupMapListeners() {
        // Registering this activity routes camera stops to regrouping and marker taps to the page.
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        LatLng latLng = new LatLng(30.660000, 104.070000);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f)); //地图移至成都
    }

    //添加Web内容布局
    public final void setupWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");   //设置编码
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // With JavaScript enabled above, pages can call this bridge through the name Func.
        webView.addJavascriptInterface(new WebJsBridge(this, this), "Func");
        webView.setWebViewClient(new WebViewClient() {
            //页面加载完成事件
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // PublicMapWeb.this.url is needed because the callback's url parameter shadows
                    // the field; a JSONException from loadInto is rethrown unchecked.
                    templateLoader.loadInto(webView, PublicMapWeb.this.url, "ModuleVersion", getString(R.string.app_kind), "0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // The WebView is stored in pageMap under url plus the current counter value, and extraMap
        // gets false under the same key; AppUtils.callJs is later given url for this page.
        MainApplication.AppState.pageMap.put(url + MainApplication.AppState.counter, webView);
        MainApplication.AppState.extraMap.put(url + MainApplication.AppState.counter, false);
    }

    //触摸界面收起键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //点击屏幕时 输入法消失
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On a touch down outside the focused EditText, the keyboard is hidden and the search
            // box loses focus; the event is then dispatched as usual either way.
            View currentFocus = getCurrentFocus();
            //如果当前不是点击输入框而是在其它控件上点击
            if (isTouchOutsideEditText(currentFocus, event)) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    AppUtils.hideKeyboard(currentFocus);
                    //让输入框失去焦点
                    if (searchEditText != null) {
                        searchEditText.clearFocus();
                    }
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * Returns true only when view is an EditText and the touch is on or past its edge; a null or
     * non-EditText focus gives false. It also stores the focused EditText in searchEditText. A box
     * at window position (40, 200) sized 600x120 counts a touch as inside only for 40 < x < 640
     * and 200 < y < 320.
     */
    public boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (view instanceof EditText) {
            searchEditText = (EditText) view;
            int[] location = {0, 0};
            //获取更控件所在位置
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            //如果当前不是点击输入框而是在其它控件上点击
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        return false;
    }

    //加载网络页面
    public final void loadWebPage(String content) {
        // content is the JSON page configuration and only styles the title bar; the HTML is looked
        // up separately.
        applyTitleBarConfig(content);
        // The HTML key is "html" plus url with each '-' turned into '1', so url "a-b" gives
        // "htmla1b"; an empty stored value falls back to the asset file named by url.
        String cont = (String) AppUtils.getMmkvValue(this,
                getString(R.string.app_template), "html" + url.replace("-", "1"), AppUtils.StorageType.String);
        if ("".equals(cont)) {
            cont = Function.readAssetText(this, url);
        }
        // The base URL points at the Web folder in the app's external files, so relative paths in
        // the HTML, such as static/ images, resolve there.
        String baseURL = "file://" + this.getExternalFilesDir(null).getPath() + "/Web/";
        webView.loadDataWithBaseURL(baseURL, cont, "text/html", "UTF-8", "");
    }

    //初始化底部上拉视图
    public final void setupBottomSheet() {
        // Fixing the sheet at mapDetailHeight leaves the status bar height plus 50 sp of map
        // uncovered when fully expanded.
        bottomSheetBehavior = BottomSheetBehavior.from(nestedScrollView);
        ViewGroup.LayoutParams layoutParams = nestedScrollView.getLayoutParams();
        layoutParams.height = mapDetailHeight;// 设置控件高度为指定的像素值
        nestedScrollView.setLayoutParams(layoutParams);
        // The peek height is 100 dp, which is 300 px at a density of 3; with hiding off the sheet
        // never goes below it.
        int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        bottomSheetBehavior.setPeekHeight(heightInPixels, true);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // While the sheet is dragged, nothing is resized or reported to the page.
                if (newState != BottomSheetBehavior.STATE_DRAGGING) {
                    //防止视图高度过高
                    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                    // The height is clamped again on each settled state so the sheet never stays
                    // taller than mapDetailHeight.
                    int layoutHeight = bottomSheet.getHeight();
                    if (layoutHeight > mapDetailHeight) {
                        layoutParams.height = mapDetailHeight;
                        bottomSheet.setLayoutParams(layoutParams);
                    }
                    // Only EXPANDED and COLLAPSED are reported, as 0 and 1 to the page's
                    // MapDetailStatus; other states send nothing.
                    int status = bottomSheetBehavior.getState();
                    if (status == BottomSheetBehavior.STATE_EXPANDED) {
                        AppUtils.callJs(url, "MapDetailStatus(0)");
                    } else if (status == BottomSheetBehavior.STATE_COLLAPSED) {
                        AppUtils.callJs(url, "MapDetailStatus(1)");
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
        // The sheet is collapsed after the callback is registered, so it starts at its peek
        // height.
        collapseBottomSheet(); //主动触发收缩底部视图操作
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mapView.onDestroy()，销毁地图
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时执行mapView.onResume()，重新绘制加载地图
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mapView.onPause()，暂停地图的绘制
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }

    //监控地图的移动变化时回调此方法。
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // With clustering off every marker is already drawn, so camera moves need no redraw; in
        // cluster mode regrouping is posted to refreshHandler rather than run in this callback.
        if (clusterMode) {
            refreshHandler.sendEmptyMessage(0);
        }
    }

    //点标记点击事件
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Disabling the info window makes a tap only report to the page: the JSON holds the marker
        // title, an empty address, longitude and latitude, and is passed to
        // MapPunctuationInformation.
        marker.setInfoWindowEnable(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", marker.getTitle());
            jsonObject.put("address", "");
            jsonObject.put("longitude", marker.getPosition().longitude);
            jsonObject.put("latitude", marker.getPosition().latitude);
            AppUtils.callJs(url, "MapPunctuationInformation(" + jsonObject.toString() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning false does not mark the click as consumed by this listener.
        return false;
    }

    /**
     * Only the end of a camera move triggers regrouping, so changes during the move are ignored.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
    }

    //添加poi标记点
    @SuppressLint("InflateParams")
    public final void addPoiMarkers(ArrayList pois) {
        // Each POI gets a marker at its latitude and longitude, titled with its name and using an
        // inflated map_marker_layout view as icon; each element must be a PoiItemV2 or the cast
        // fails. Markers are appended, so the search clears markerOptionsList first.
        for (int i = 0; i < pois.size(); i++) {
            View view = View.inflate(this, R.layout.map_marker_layout, null);
            LatLng latLng = new LatLng(((PoiItemV2) pois.get(i)).getLatLonPoint().getLatitude(), ((PoiItemV2) pois.get(i)).getLatLonPoint().getLongitude());
            markerOptionsList.add(new MarkerOptions().position(latLng).title(((PoiItemV2) pois.get(i)).getTitle()).icon(BitmapDescriptorFactory.fromView(view)));
        }
        // New markers are shown as the toggle button shows them: regrouped through refreshHandler
        // in cluster mode, otherwise drawn after clearing the map.
        if (clusterMode) {
            refreshHandler.sendEmptyMessage(0);
        } else {
            aMap.clear();
            aMap.addMarkers(markerOptionsList, false);
        }
    }

    //初始化顶部导航栏配置
    public final void applyTitleBarConfig(String html) {
        try {
            // All nine keys must exist: a missing one throws JSONException before the title bar
            // changes, and the error is only printed. Only ShowTitle 1 changes the bar; other
            // values leave it as is.
            JSONObject jsonObject = new JSONObject(html);
            int showTitle = jsonObject.getInt("ShowTitle");
            String backgroundColor = jsonObject.getString("BgColor");
            String textColor = jsonObject.getString("TextColor");
            String statusBarStyle = jsonObject.getString("StatusBarStyle");
            String title = jsonObject.getString("Title");
            String leftBtn1 = jsonObject.getString("LeftBtn1");
            String leftBtn2 = jsonObject.getString("LeftBtn2");
            String rightBtn1 = jsonObject.getString("RightBtn1");
            String rightBtn2 = jsonObject.getString("RightBtn2");
            if (1 == showTitle) {
                titleBar.setVisibility(View.VISIBLE);
                // The title bar background is made fully transparent.
                titleBar.getBackground().setAlpha(0);
                titleBar.setTitle(title);
                if (!TextUtils.isEmpty(leftBtn1)) {
                    if (leftBtn1.startsWith("static/") && !isDestroyed()) {
                        Glide.with(PublicMapWeb.this).asDrawable().
                                load("file://" + PublicMapWeb.this.getExternalFilesDir(null).getPath() + "/Web/" + leftBtn1)
                                .into(new DrawableTarget() {
                                    public void showDrawable(Drawable resource, Transition transition) {
                                        titleBar.setLeftIcon(resource);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(Object resource, Transition transition) {
                                        showDrawable((Drawable) resource, transition);
                                    }
                                });
                        // Only the image form of the left button gets this listener, whose left
                        // click closes the activity; the text form and the right button get no
                        // click handling here.
                        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
                            @Override
                            public void onTitleClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onTitleClick(titleBar);
                            }

                            @Override
                            public void onLeftClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onLeftClick(titleBar);
                                finish();
                            }

                            @Override
                            public void onRightClick(TitleBar titleBar) {
                                OnTitleBarListener.super.onRightClick(titleBar);
                            }
                        });
                    } else {
                        titleBar.setLeftTitle(leftBtn1);
                        titleBar.setLeftIcon(null);
                    }
                } else
                    titleBar.setLeftIcon(null);
                if (!TextUtils.isEmpty(rightBtn1)) {
                    // As on the left, a static/ value becomes the right icon and any other value
                    // the right title.
                    if (rightBtn1.startsWith("static/") && !isDestroyed()) {
                        Glide.with(PublicMapWeb.this).asDrawable().
                                load("file://" + PublicMapWeb.this.getExternalFilesDir(null).getPath() + "/Web/" + rightBtn1)
                                .into(new DrawableTarget() {
                                    public void showDrawable(Drawable resource, Transition transition) {
                                        titleBar.setRightIcon(resource);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(Object resource, Transition transition) {
                                        showDrawable((Drawable) resource, transition);
                                    }
                                });
                    } else {
                        titleBar.setRightTitle(rightBtn1);
                        titleBar.setRightIcon(null);
                    }
                } else
                    titleBar.setRightIcon(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 收缩底部视图
    public void collapseBottomSheet() {
        // Changing the state through the behavior makes the sheet callback report
        // MapDetailStatus(1) once it settles collapsed.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @SuppressLint("HandlerLeak")
    public Handler refreshHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    clusterMarkers();
                    break;
            }
        }
    };
}
