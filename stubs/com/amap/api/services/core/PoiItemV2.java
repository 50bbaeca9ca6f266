// Stand-in for AMap search's PoiItemV2: one POI found by PoiSearchV2.
package com.amap.api.services.core;

public class PoiItemV2 {
    private final LatLonPoint point;
    private final String title;

    public PoiItemV2(LatLonPoint point, String title) {
        this.point = point;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }
}
