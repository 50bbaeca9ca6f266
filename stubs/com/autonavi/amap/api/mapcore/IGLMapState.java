// Stand-in for AMap's internal map state interface (only its type is used).
package com.autonavi.amap.api.mapcore;

public interface IGLMapState {
}
