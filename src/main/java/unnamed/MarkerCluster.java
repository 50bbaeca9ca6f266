/*
 * Groups map markers into one screen-space cluster. The constructor projects the first marker to
 * screen pixels and turns a square around it back into a geographic box, which getBounds exposes.
 * addMarker adds markers without testing that box. computePosition then averages all positions,
 * and getMarkerOptions returns either the lone marker or a count badge at that average. The box is
 * fixed from the projection passed in at construction time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.ralbetro.creator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 点聚合的一个群集：以首个点为中心、半径 radiusPx 的屏幕方框为范围；mode 为 false 时不聚合（范围只含该点）
 */
public class MarkerCluster {
    private final Context context;
    /**
     * Geographic box matching a square with half-side r pixels around the first marker; with mode
     * false r is 0, so both corners map to the same point.
     */
    private final LatLngBounds bounds;
    /**
     * Never empty, because the constructor adds the first marker, so the averages in
     * computePosition never divide by zero.
     */
    private final List<MarkerOptions> markers = new ArrayList<>();
    /**
     * Starts at the first marker and changes only when computePosition runs, so getMarkerOptions
     * uses the first marker's spot until then.
     */
    private LatLng position;

    public MarkerCluster(Context context, MarkerOptions marker, Projection projection, int radiusPx, boolean mode) {
        this.context = context;
        // Example: radiusPx 60 with mode true gives corners at p minus 60 and p plus 60 pixels, a
        // 120-pixel square.
        int r = mode ? radiusPx : 0;
        Point p = projection.toScreenLocation(marker.getPosition());
        // Screen y grows downward, so the two corners lie at opposite latitudes, and the builder
        // orders them into south-west and north-east.
        bounds = new LatLngBounds.Builder()
                .include(projection.fromScreenLocation(new Point(p.x - r, p.y - r)))
                .include(projection.fromScreenLocation(new Point(p.x + r, p.y + r))).build();
        markers.add(marker);
        position = marker.getPosition();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Does not check the bounds or update position; call computePosition after the last add.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    //群集位置为所有点的平均经纬度
    public void computePosition() {
        double lat = 0, lng = 0;
        for (MarkerOptions m : markers) {
            lat += m.getPosition().latitude;
            lng += m.getPosition().longitude;
        }
        // Example: markers at (30, 120) and (32, 122) give (31, 121).
        position = new LatLng(lat / markers.size(), lng / markers.size());
    }

    //单点沿用原标记，多点显示数量图标
    public MarkerOptions getMarkerOptions() {
        // A single marker keeps its own icon and title unchanged.
        if (markers.size() == 1) {
            return markers.get(0);
        }
        TextView count = new TextView(context);
        count.setText(String.valueOf(markers.size()));
        count.setTextColor(Color.WHITE);
        count.setGravity(Gravity.CENTER);
        count.setBackgroundResource(R.color.marker);
        // 32 dp in pixels: at density 3 the badge is at least 96 by 96 pixels.
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        count.setMinWidth(size);
        count.setMinHeight(size);
        // fromView renders the TextView into a bitmap, and the badge borrows the first marker's
        // title.
        return new MarkerOptions().position(position).title(markers.get(0).getTitle()).icon(BitmapDescriptorFactory.fromView(count));
    }
}
