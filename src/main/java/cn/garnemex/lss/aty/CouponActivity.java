/*
 * Loads a JSON list from a fixed URL and shows it in a ListView through CouponAdapter, with
 * pull-to-refresh. The first load starts by itself after the first layout, and later loads come
 * from onRefresh. Each response either fills the adapter from "posts" or shows its "error" text as
 * a toast. Network failures and unparsable bodies share one toast, and the refresh spinner is
 * stopped on both the success and failure callbacks.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garnemex.lss.adapter.CouponAdapter;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.LogUtils;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "CouponActivity";
    Context context;
    TextView tvTitle;
    ListView lvData;
    CouponAdapter dataAdapter;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the aty_msg layout, which provides the title, list and refresh views found below.
        setContentView(R.layout.aty_msg);
        initViews();
        initDatas();
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    private void initViews() {
        context = this;
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lvData = (ListView) findViewById(R.id.lv_data);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    }

    private void initDatas() {
        tvTitle.setText("我的优惠券");
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(253, 184, 44));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the automatic load happens only on
                        // the first layout pass.
                        swipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // setRefreshing(true) only shows the spinner and does not call onRefresh,
                        // so the request is started directly here.
                        swipeRefreshLayout.setRefreshing(true);
                        requestData();
                    }
                });
    }

    private void requestData() {
        String url = "http://api.kanzhihu.com/getposts";
        LogUtils.i(TAG, url);
        // A new client is created for each request.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                swipeRefreshLayout.setRefreshing(false);
                // The body bytes are decoded with the platform default charset.
                String body = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(body);
                    String err = obj.optString("error");
                    // optString returns an empty string when "error" is missing, so a missing or
                    // empty error counts as success.
                    if (TextUtils.isEmpty(err)) {
                        JSONArray array = obj.optJSONArray("posts");
                        fillData(array);
                    } else
                        Utils.showToast(context, err, Toast.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                swipeRefreshLayout.setRefreshing(false);
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    private void fillData(JSONArray array) {
        // The adapter is built once; later responses go through refresh, so the list keeps the
        // same adapter.
        if (dataAdapter == null) {
            dataAdapter = new CouponAdapter(this, array);
            lvData.setAdapter(dataAdapter);
        } else {
            dataAdapter.refresh(array);
        }
    }

    @Override
    public void onRefresh() {
        requestData();
    }
}
