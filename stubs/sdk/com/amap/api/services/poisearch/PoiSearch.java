// Stand-in for AMap search SDK's com.amap.api.services.poisearch.PoiSearch: searches the places in kunming_pois.txt.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PoiSearch {
    private static final String DATA = "com/amap/api/services/poisearch/kunming_pois.txt";

    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the places whose name or address contains the keyword, in the query's city, and
     * answers the query's page with code 1000 on the main thread.
     */
    public void searchPOIAsyn() {
        final Query q = query;
        ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        try {
            // Reads places from a bundled resource on the calling thread, whereas the SDK queries
            // its online service in the background; only the listener call is posted to the main
            // thread.
            InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream(DATA);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // id, name, address, lat, lon, city, cityCode separated by tabs; the comment line has none
                String[] f = line.split("\t");
                if (f.length < 7) {
                    continue;
                }
                boolean inCity = q.city == null || q.city.length() == 0
                        || f[5].contains(q.city) || f[6].equals(q.city);
                if (inCity && (f[1].contains(q.keyword) || f[2].contains(q.keyword))) {
                    LatLonPoint point = new LatLonPoint(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                    found.add(new PoiItem(f[0], point, f[1], f[2]));
                }
            }
            reader.close();
        } catch (IOException e) {
            // A read failure still answers code 1000, with whatever places were read before it.
            e.printStackTrace();
        }

        ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        int from = q.pageNum * q.pageSize;
        for (int i = from; i < found.size() && i < from + q.pageSize; i++) {
            page.add(found.get(i));
        }

        final PoiResult result = new PoiResult(q, page);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, 1000);
                }
            }
        });
    }

    public static class Query {
        private String keyword;
        private String city;
        private int pageSize = 20;
        private int pageNum = 0;

        /**
         * The category is ignored here, unlike the SDK, which filters by it.
         */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
