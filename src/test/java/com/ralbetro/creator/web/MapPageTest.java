/*
 * Opens PublicMapWeb the way a page does, through Func.GoToMap from a PublicWeb page, then drives
 * search, marker clustering, marker clicks and the bottom sheet. Each step is checked by counting
 * the map view's child views, since each visible marker or cluster is one child whose tag is its
 * Marker. The page learns of events through JavaScript calls that lastJs reads after idling the
 * main looper.
 */
package com.ralbetro.creator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import unnamed.WebJsBridge;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

    /** A page's Func.GoToMap opens the map page with the page id the page gave. */
    private static PublicMapWeb openMapFromPage(String id) {
        Application app = RuntimeEnvironment.getApplication();
        // The source page is opened with Jump 1.
        Intent page = new Intent(app, PublicWeb.class).putExtra("Url", "user-setting").putExtra("Jump", 1);
        PublicWeb web = Robolectric.buildActivity(PublicWeb.class, page).setup().get();
        ((WebJsBridge) shadowOf(web.currentWebView).getJavascriptInterface("Func")).GoToMap(id);
        // GoToMap starts the map activity; that started intent builds the map page under test.
        Intent map = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PublicMapWeb.class, map).setup().get();
    }

    /**
     * Sets the keyword, fires the IME search action, and idles so the result markers are added
     * before counts are read.
     */
    private static void search(PublicMapWeb map, String keyword) {
        map.searchEditText.setText(keyword);
        map.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so evaluateJavascript calls still posted to the main thread have run before the
     * last one is read.
     */
    private static String lastJs(PublicMapWeb map) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(map.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void searchShowsClusteredMarkersThatTellThePage() throws Exception {
        PublicMapWeb map = openMapFromPage("home");
        // The camera centre is found by projecting the middle pixel of the map view; it starts
        // near 30.66, 104.07.
        LatLng centre = map.aMap.getProjection().fromScreenLocation(new Point(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2));
        assertEquals(30.66, centre.latitude, 0.01);
        assertEquals(104.07, centre.longitude, 0.01);
        // Page id "home" loads HTML with the 首页 heading into the map page's web view.
        assertTrue(shadowOf(map.webView).getLastLoadDataWithBaseURL().data.contains("<h1>首页</h1>"));

        // Four results at zoom 10 merge into one cluster view; zooming to 13 on the same centre
        // separates them into two visible views.
        search(map, "咖啡");
        assertEquals("four results in Sichuan", 4, map.markerOptionsList.size());
        assertEquals("one cluster at zoom 10", 1, map.mapView.getChildCount());
        map.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.66, 104.07), 13f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("two visible, 260 px apart", 2, map.mapView.getChildCount());

        // Turning clustering off shows all four markers; clicking one sends its title, an empty
        // address, and its longitude then latitude to MapPunctuationInformation.
        map.polymerizationButton.performClick();
        assertEquals(4, map.mapView.getChildCount());
        Marker marker = (Marker) map.mapView.getChildAt(0).getTag();
        map.mapView.getChildAt(0).performClick();
        assertEquals("MapPunctuationInformation({\"name\":\"" + marker.getTitle() + "\",\"address\":\"\",\"longitude\":"
                + marker.getPosition().longitude + ",\"latitude\":" + marker.getPosition().latitude + "})", lastJs(map));
        // A second click turns clustering back on, and the count returns to two.
        map.polymerizationButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.mapView.getChildCount());

        // An expanded sheet reports 0 to MapDetailStatus and a collapsed sheet reports 1.
        map.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("MapDetailStatus(0)", lastJs(map));
        map.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals("MapDetailStatus(1)", lastJs(map));
    }

    @Test
    public void pageWithShowTitleHasItsTitleOnTheBar() {
        PublicMapWeb map = openMapFromPage("user-setting");
        ArrayList<View> found = new ArrayList<>();
        // For user-setting the title bar is visible and holds exactly one view with the text 设置.
        map.titleBar.findViewsWithText(found, "设置", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(View.VISIBLE, map.titleBar.getVisibility());
        assertEquals(1, found.size());
    }

    @Test
    public void withClusteringOffASearchShowsEveryResultAndAnEmptyOneKeepsThem() {
        PublicMapWeb map = openMapFromPage("home");
        // With clustering off and the camera moved away from the results, all four markers stay as
        // children even though they are off screen.
        map.polymerizationButton.performClick();
        map.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(29.56, 106.55), 10f));
        search(map, "咖啡");
        assertEquals("the results lie off screen but stay on the map", 4, map.mapView.getChildCount());
        // A search with no results leaves the previous markers in place.
        search(map, "没有这个地方");
        assertEquals(4, map.mapView.getChildCount());
    }
}
