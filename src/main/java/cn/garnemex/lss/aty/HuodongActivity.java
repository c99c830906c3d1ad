/*
 * Loads a list of activity entries from a server into a pull-to-refresh ListView. After the first
 * layout pass the spinner is shown and requestData issues an asynchronous GET; its callbacks stop
 * the spinner, then either hand the JSON data array to fillData or show a toast. fillData creates
 * the adapter on the first success and refreshes it afterwards, and each later pull-down goes
 * through onRefresh to the same request.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garnemex.lss.adapter.HuodongAdapter;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodongActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView tvTitle;

    /**
     * Set to this in initDatas and used by the HTTP callbacks to show toasts.
     */
    private Context context;
    private HuodongAdapter dataAdapter;

    private ListView lvData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_huodong);
        initViews();
        initDatas();
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lvData = (ListView) findViewById(R.id.lv_data);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    }

    private void initDatas() {
        context = this;
        tvTitle.setText("活动");
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(253, 184, 44));
        swipeRefreshLayout.setOnRefreshListener(this);
        // The listener removes itself before acting, so only the first layout pass shows the
        // spinner and starts a request; later layout passes do not fetch again.
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        swipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        swipeRefreshLayout.setRefreshing(true);
                        requestData();
                    }
                });



    }


    private void requestData() {
        String url = getString(R.string.get_activity);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                swipeRefreshLayout.setRefreshing(false);
                // The response bytes are decoded with the platform default charset.
                String json = new String(responseBody);

                try {
                    JSONObject obj = new JSONObject(json);

                    // Only a statusCode of 1 counts as success; a missing field defaults to 0 and
                    // goes to the message toast, which shows an empty string if message is absent
                    // too. A body that is not a JSON object is only logged and the list stays as
                    // it was.
                    boolean status = obj.optInt("statusCode", 0) == 1;
                    if (status) {
                        fillData(obj.optJSONArray("data"));
                    } else {
                        Utils.showCenterToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    private void fillData(JSONArray array) {
        // The adapter is built once; later results replace its data through refresh so the
        // ListView keeps the same adapter.
        if (dataAdapter == null) {
            dataAdapter = new HuodongAdapter(this, array);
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
