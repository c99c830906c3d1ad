/*
 * Shows a JSON array of objects as rows of three text lines: the title, one field chosen by a key
 * fixed at construction, and the date. Each row is read straight from the current array. refresh
 * swaps in a new array and redraws. The public constructor uses "content", and subclasses pass
 * another key.
 */
package cn.garnemex.lss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per activity (title, content, date) from get_activity's data; CouponAdapter shows
 * the coupons' excerpt in the middle line instead.
 */
public class HuodongAdapter extends BaseAdapter {

    private Context context;
    private JSONArray array;
    /**
     * Key of the JSON field shown in each row's middle line. It is set once and never changed.
     */
    private String textKey;

    public HuodongAdapter(Context context, JSONArray array) {
        this(context, array, "content");
    }

    protected HuodongAdapter(Context context, JSONArray array, String textKey) {
        this.context = context;
        this.array = array;
        this.textKey = textKey;
    }

    public void refresh(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list, so the adapter can be built before any data has
        // arrived.
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when the list has none to reuse. All three
        // fields are set again below, so no text from an earlier row is left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_huodong, parent, false);
        }
        // optString gives "" for a missing key, so an object without a date or middle field shows
        // an empty line instead of failing.
        JSONObject obj = array.optJSONObject(position);
        ((TextView) convertView.findViewById(R.id.tv_huodong_title)).setText(obj.optString("title"));
        ((TextView) convertView.findViewById(R.id.tv_huodong_content)).setText(obj.optString(textKey));
        ((TextView) convertView.findViewById(R.id.tv_huodong_date)).setText(obj.optString("date"));
        return convertView;
    }
}
