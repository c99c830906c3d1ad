/*
 * Shows a JSON array of orders as rows and passes each row's taps to a TaskCallback the caller
 * supplies. Each row reads its order's number, id and status code. The status code picks the label
 * from states and decides which of the pay, cancel and delete buttons appear. The callback gets
 * the number and id for a row tap, the id for cancel and delete, and the whole order object for
 * pay, so the caller does the follow-up work.
 */
package cn.garnemex.lss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per order: number, state, address, date, price, and the actions the state allows
 * (0 unpaid: pay and cancel; 1 waiting for a worker: cancel; 4 cancelled and 7 settled: delete).
 */
public class TaskAdapter extends BaseAdapter {

    /**
     * Implemented by the screen that owns the list. Every method is called from a click listener
     * set in getView.
     */
    public interface TaskCallback {
        void onItemClick(String orderNo, String orderId);

        void onOrderCancel(String id);

        void onOrderDel(String id);

        void onPayClick(JSONObject obj);
    }

    /**
     * Indexed by the server's OrderStatus.
     */
    private String[] states = {"待支付", "待抢单", "待确认", "待结算", "已取消", "待安装", "技工已确认", "已结算"};

    private Context context;
    private JSONArray array;
    private TaskCallback callback;

    public TaskAdapter(Context context, JSONArray array, TaskCallback callback) {
        this.context = context;
        this.array = array;
        this.callback = callback;
    }

    public void refresh(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Requires a non-null array; refresh must likewise be given one.
        return array.length();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task, parent, false);
        }
        final JSONObject obj = array.optJSONObject(position);
        final String orderNo = obj.optString("OrderNo");
        final String orderId = obj.optString("OrderID");
        // optInt gives 0 when the key is missing, so such an order shows as unpaid with pay and
        // cancel. Codes outside 0 to 7 get an empty label through the range check below.
        int state = obj.optInt("OrderStatus");

        ((TextView) convertView.findViewById(R.id.tv_order_no)).setText("订单编号：" + orderNo);
        ((TextView) convertView.findViewById(R.id.tv_order_state)).setText(
                state >= 0 && state < states.length ? states[state] : "");
        ((TextView) convertView.findViewById(R.id.tv_order_addr)).setText("安装地址：" + obj.optString("InstallAddr"));
        ((TextView) convertView.findViewById(R.id.tv_order_date)).setText("安装时间：" + obj.optString("InstallDate"));
        ((TextView) convertView.findViewById(R.id.tv_order_price)).setText("￥" + obj.optString("InstallPrice"));

        Button btnCancel = (Button) convertView.findViewById(R.id.btn_order_cancel);
        Button btnDel = (Button) convertView.findViewById(R.id.btn_order_del);
        Button btnPay = (Button) convertView.findViewById(R.id.btn_order_pay);
        // All three visibilities are set on every bind, because a recycled view may still show
        // buttons from another order. For example, state 1 hides pay and delete and shows cancel,
        // while states 2, 3, 5 and 6 show no button at all.
        btnPay.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        btnCancel.setVisibility(state == 0 || state == 1 ? View.VISIBLE : View.GONE);
        btnDel.setVisibility(state == 4 || state == 7 ? View.VISIBLE : View.GONE);

        // Listeners are replaced on each bind so a recycled view reports this row's order. The
        // final locals captured above are what each click hands back.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClick(orderNo, orderId);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onOrderCancel(orderId);
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onOrderDel(orderId);
            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPayClick(obj);
            }
        });
        return convertView;
    }
}
