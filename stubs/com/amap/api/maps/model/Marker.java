// Stand-in for AMap's Marker: a marker added from its options.
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    // The stand-in draws no info windows.
    public void setInfoWindowEnable(boolean enable) {
    }
}
