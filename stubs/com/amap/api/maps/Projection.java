// Stand-in for AMap's Projection: linear, camera target at the view centre, 256 * 2^zoom px per 360 degrees.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final double scale;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        scale = 256 * Math.pow(2, camera.zoom) / 360;
        centerX = width / 2.0;
        centerY = height / 2.0;
    }

    /**
     * Points are placed linearly in both axes and the camera's tilt and bearing are ignored,
     * unlike AMap's Projection, which uses a Mercator projection and follows rotation and tilt.
     */
    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(centerX + (latLng.longitude - camera.target.longitude) * scale),
                (int) Math.round(centerY - (latLng.latitude - camera.target.latitude) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - centerY) / scale,
                camera.target.longitude + (point.x - centerX) / scale);
    }
}
