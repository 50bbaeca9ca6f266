/*
 * Camera update that runs through the inherited normalChange and can merge its own target into
 * another update.
 */
package unnamed;

import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;

/**
 * 可以并存融合的地图更新引擎
 * 
 */
public final class MergeableCameraUpdate extends AbstractCameraUpdateMessage {

	@Override
	public final void runCameraUpdate(IGLMapState engine) {
		// 实际调用的函数引擎
		normalChange(engine);
	}

	/**
	 * Copies only the values that are set: a non-null point and a non-NaN zoom, bearing or tilt.
	 * For example, a NaN zoom here keeps the other update's zoom of 12.
	 */
	@Override
	public final void mergeCameraUpdateDelegate(AbstractCameraUpdateMessage cameraUpdate) {
		// 目标状态更新为最新任务的终点状态值，未设置的值保持不变
		cameraUpdate.geoPoint = geoPoint != null ? geoPoint : cameraUpdate.geoPoint;
		cameraUpdate.zoom = !Float.isNaN(zoom) ? zoom : cameraUpdate.zoom;
		cameraUpdate.bearing = !Float.isNaN(bearing) ? bearing : cameraUpdate.bearing;
		cameraUpdate.tilt = !Float.isNaN(tilt) ? tilt : cameraUpdate.tilt;
	}

}
