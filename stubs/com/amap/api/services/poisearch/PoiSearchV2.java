// Stand-in for AMap search's PoiSearchV2: searches poi_data.json beside this class by keyword and city.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Scanner;

public class PoiSearchV2 {
    private final Query query;
    private final JSONArray data;
    private OnPoiSearchListener listener;

    /**
     * POIs come from poi_data.json on the classpath, unlike AMap's PoiSearchV2, which sends its
     * queries to the AMap search service.
     */
    public PoiSearchV2(Context context, Query query) throws AMapException {
        this.query = query;
        try (Scanner scanner = new Scanner(PoiSearchV2.class.getResourceAsStream("poi_data.json"), "UTF-8")) {
            data = new JSONArray(scanner.useDelimiter("\\A").next());
        } catch (JSONException e) {
            throw new AMapException(e.getMessage());
        }
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    // A city given as an adcode matches its prefix ("510000" -> "51"), a name matches the POI's city name.
    public void searchPOIAsyn() {
        boolean adcode = query.city.matches("\\d+");
        String city = adcode ? query.city.replaceAll("(00)+$", "") : query.city;
        ArrayList<PoiItemV2> pois = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject poi = data.optJSONObject(i);
            boolean inCity = adcode ? poi.optString("adcode").startsWith(city) : poi.optString("city").contains(city);
            if (inCity && (poi.optString("title").contains(query.query) || poi.optString("address").contains(query.query))) {
                pois.add(new PoiItemV2(new LatLonPoint(poi.optDouble("latitude"), poi.optDouble("longitude")),
                        poi.optString("title")));
            }
        }
        final PoiResultV2 result = new PoiResultV2(pois);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiSearched(result, 1000);
            }
        });
    }

    public static class Query {
        private final String query;
        private final String city;

        /**
         * The category argument is ignored here, while AMap's Query also narrows the search by it.
         */
        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.city = city;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResultV2 result, int rCode);

        void onPoiItemSearched(PoiItemV2 item, int rCode);
    }
}
