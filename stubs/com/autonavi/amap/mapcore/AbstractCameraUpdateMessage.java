// Stand-in for AMap's internal camera update message (extended by unnamed.MergeableCameraUpdate); NaN = not set.
package com.autonavi.amap.mapcore;

import com.autonavi.amap.api.mapcore.IGLMapState;

public abstract class AbstractCameraUpdateMessage {
    public DPoint geoPoint;
    public float zoom = Float.NaN;
    public float tilt = Float.NaN;
    public float bearing = Float.NaN;

    public abstract void runCameraUpdate(IGLMapState state);

    public abstract void mergeCameraUpdateDelegate(AbstractCameraUpdateMessage update);

    protected void normalChange(IGLMapState state) {
    }
}
