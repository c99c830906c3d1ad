/*
 * Loads a list of orders from the URL passed in the fragment's arguments and reloads it on every
 * resume and on pull-to-refresh. A response whose statusCode is 1 hands its "data" array to
 * fillData, which shows either the list or an empty-state view; any other status shows the server
 * message. TaskAdapter calls back into this fragment for item clicks, cancel, delete and pay.
 * Cancel and delete ask for confirmation, then operateOrder calls the server and, on success,
 * reloads the list through requestData, whose handlers also close operateOrder's progress dialog.
 * Detail and pay screens are started through the host activity.
 */
package cn.garnemex.lss.aty.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.Toast;

import cn.garnemex.lss.adapter.TaskAdapter;
import cn.garnemex.lss.aty.OrderDetailActivity;
import cn.garnemex.lss.aty.PayActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.LogUtils;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, TaskAdapter.TaskCallback {
    private static final String TAG = "TaskFragment";
    private static final int REQUEST_DETAIL = 10010;
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private ListView lvData;
    private View vAlert;
    private ProgressDialog progressDialog;
    private TaskAdapter dataAdapter;
    private AlertDialog.Builder cancelBuilder;
    private AlertDialog.Builder deleteBuilder;

    /**
     * Stores the list URL, which requestData reads back from the arguments, so the URL stays with
     * the fragment's saved arguments rather than in a field.
     */
    public static TaskFragment newInstance(String url, int status) {
        TaskFragment mFragment = new TaskFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("status", status);
        mFragment.setArguments(args);
        return mFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so init and its view lookups run once per fragment
        // instance, and later onCreateView calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_task, null);
            context = getActivity();

            init();
        }
        return rootView;
    }

    private void init() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        lvData = (ListView) rootView.findViewById(R.id.lv_data);
        vAlert = rootView.findViewById(R.id.ll_alert);

        swipeRefreshLayout.setColorSchemeColors(Color.rgb(253, 184, 44));
        // show the refresh indicator once the layout has been measured
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the spinner is forced on only after the
                // first layout pass and not after every later relayout.
                swipeRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is both the first load and every reload, so returning from the detail or pay screen
        // refreshes the orders.
        requestData();
    }

    private void requestData() {
        String url = getArguments().getString("url");
        LogUtils.i(TAG, url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Both handlers stop the pull spinner and close the progress dialog, because
                // operateOrder leaves that dialog showing after a successful call and relies on
                // this reload to dismiss it.
                swipeRefreshLayout.setRefreshing(false);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String str = new String(bytes);
                try {
                    JSONObject obj = new JSONObject(str);
                    // optInt yields 0 when statusCode is missing, so a reply without it is handled
                    // like a failure and only the message toast is shown.
                    boolean status = obj.optInt("statusCode") == 1;
                    if (status) {
                        JSONArray array = obj.optJSONArray("data");
                        fillData(array);
                    } else {
                        Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * An empty array hides the list and shows the alert view. Otherwise the adapter is created on
     * the first non-empty load and only refreshed with the new array afterwards, so the ListView
     * keeps one adapter.
     */
    private void fillData(JSONArray array) {
        if (array.length() == 0) {
            vAlert.setVisibility(View.VISIBLE);
            lvData.setVisibility(View.GONE);
        } else {
            vAlert.setVisibility(View.GONE);
            lvData.setVisibility(View.VISIBLE);

            if (dataAdapter == null) {
                dataAdapter = new TaskAdapter(context, array, this);
                lvData.setAdapter(dataAdapter);
            } else {
                dataAdapter.refresh(array);
            }
        }
    }

    @Override
    public void onRefresh() {
        requestData();
    }


    /**
     * Only forwards to super. Detail and pay are started through the host activity, and the list
     * is brought up to date by onResume rather than by a result here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(String orderNo, String orderId) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("order_id", orderId);
        // Using the activity's startActivityForResult delivers the result, tagged with
        // REQUEST_DETAIL, to the host activity.
        getActivity().startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    public void onOrderCancel(final String id) {
        // The builder and its negative button are set up once and reused. The positive button is
        // replaced on every call, so its listener captures the current id: cancelling order A and
        // then order B confirms B the second time.
        if (cancelBuilder == null) {
            cancelBuilder = new AlertDialog.Builder(context);
            cancelBuilder.setTitle("提示");
            cancelBuilder.setMessage("您确定要取消这个订单么？");
            cancelBuilder.setCancelable(true);
            cancelBuilder.setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        cancelBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String url = getString(R.string.order_cancel);
                // The order id is appended as the OrderID query parameter to the cancel endpoint
                // from string resources.
                operateOrder(url + "?OrderID=" + id);
            }
        });
        cancelBuilder.show();
    }

    @Override
    public void onOrderDel(final String id) {
        // Follows the same reuse pattern as the cancel builder, with a fresh positive listener per
        // call so the id being deleted is current.
        if (deleteBuilder == null) {
            deleteBuilder = new AlertDialog.Builder(context);
            deleteBuilder.setTitle("提示");
            deleteBuilder.setMessage("您确定要删除这个订单么？");
            deleteBuilder.setCancelable(true);
            deleteBuilder.setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        deleteBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String url = getString(R.string.order_delete);
                operateOrder(url + "?OrderID=" + id);
            }
        });
        deleteBuilder.show();
    }

    /**
     * Shows a non-cancelable progress dialog built once and reused. On success it toasts the
     * server message. With statusCode 1 the dialog stays up until requestData's reply closes it.
     * Another status, unparseable JSON or a network failure dismisses it here.
     */
    private void operateOrder(String url) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在处理，请稍候..");
        }
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    boolean status = obj.optInt("statusCode") == 1;
                    // The message is toasted for every parsed reply, whether the operation
                    // succeeded or not.
                    Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                    if (status) {
                        requestData();
                    } else {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Utils.showToast(context, "请检查您的网络！", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onPayClick(JSONObject obj) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("osn", obj.optString("OrderNo"));
        // The amount is the sum of two doubles rendered with String.valueOf. InstallPrice 80 and
        // couponPrice 20 give "100.0". A missing field reads as NaN, which makes the sum "NaN".
        // The discount is passed as couponPrice's raw string.
        intent.putExtra("amount", String.valueOf(obj.optDouble("InstallPrice") + obj.optDouble("couponPrice")));
        intent.putExtra("discount", obj.optString("couponPrice"));
        getActivity().startActivityForResult(intent, REQUEST_DETAIL);
    }
}
