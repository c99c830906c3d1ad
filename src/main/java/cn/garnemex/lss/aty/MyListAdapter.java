/*
 * Lists points of interest, with an optional default place pinned as the first row. getCount and
 * getItem hold the position mapping, and getView relies on getItem, so the two must change
 * together. Each row shows the title, the snippet and a label taken from the parking-type field. A
 * tap reports the position and item to the callback.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * Place rows (title, snippet); a given default place comes first. History rows (parking type "0")
 * and preset markets ("1") carry a label; search results carry none.
 */
public class MyListAdapter extends BaseAdapter {

    public interface MyLocationAdapterCallback {
        void onItemClick(int position, PoiItem item);
    }

    private Context context;
    private List<PoiItem> pois;
    private PoiItem defaultPoi;
    private MyLocationAdapterCallback callback;

    public MyListAdapter(Context context, List<PoiItem> pois, PoiItem defaultPoi,
                         MyLocationAdapterCallback callback) {
        this.context = context;
        this.pois = pois;
        this.defaultPoi = defaultPoi;
        this.callback = callback;
    }

    public void refresh(List<PoiItem> pois, PoiItem defaultPoi) {
        this.pois = pois;
        this.defaultPoi = defaultPoi;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, a default place plus 3 pois gives 4 rows; no default and a null list give
        // 0.
        return (defaultPoi == null ? 0 : 1) + (pois == null ? 0 : pois.size());
    }

    @Override
    public PoiItem getItem(int position) {
        if (defaultPoi != null) {
            // With a default, row 0 is the default and row n is pois[n-1]. Without one, rows map
            // straight onto pois.
            return position == 0 ? defaultPoi : pois.get(position - 1);
        }
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
        }
        final PoiItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_location_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_location_snippet)).setText(item.getSnippet());
        // The parking-type field marks the kind of row: "0" labels history, "1" labels a
        // building-materials market, and anything else, including null, shows no label. Calling
        // equals on the constant keeps a null type from throwing.
        String type = item.getParkingType();
        ((TextView) convertView.findViewById(R.id.tv_location_type)).setText(
                "0".equals(type) ? "历史记录" : "1".equals(type) ? "建材市场" : "");
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position counts the default row, so when a default is present the caller
                // must subtract one to index its own list.
                callback.onItemClick(position, item);
            }
        });
        return convertView;
    }
}
