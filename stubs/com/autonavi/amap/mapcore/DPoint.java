// Stand-in for AMap's internal DPoint (a map point; only its type is used).
package com.autonavi.amap.mapcore;

public class DPoint {
}
