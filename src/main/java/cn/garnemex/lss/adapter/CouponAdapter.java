package cn.garnemex.lss.adapter;

import android.content.Context;

import org.json.JSONArray;

/**
 * One row per coupon (title, excerpt, date) from the posts of /getposts.
 */
public class CouponAdapter extends HuodongAdapter {

    public CouponAdapter(Context context, JSONArray array) {
        // The excerpt takes the middle line where activities show their content.
        super(context, array, "excerpt");
    }
}
