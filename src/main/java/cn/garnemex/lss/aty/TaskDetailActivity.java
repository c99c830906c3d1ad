/*
 * Shows one order's details and lets the user pay for it or confirm it, depending on its status.
 * The order number comes from the launching intent. requestData fetches the order and fills the
 * views through fillData. It also stores the order's status and coupon price as tags on the
 * confirm button. confirm reads those tags back to either post a confirmation through
 * requestConfirm, which reloads on success, or open PayActivity for a result, which also reloads.
 * Both requests share one progress dialog through showDialog and dismissDialog.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailActivity extends AppCompatActivity {

    private TextView tvTransport;
    private TextView tvTime;
    private TextView tvRemark;
    private TextView tvMobile;
    private TextView tvNo;
    private TextView tvFee;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvAddr;
    private Button btnConfirm;
    private Context context;
    private String orderNo;

    /**
     * Indexed directly by the server's OrderStatus, so position n is the button label for status
     * n; confirm acts only on statuses 0 and 2.
     */
    private String[] orderStatuses = {"去支付", "待抢单", "确认", "待结算", "已取消", "待安装", "技工已确认", "已结算"};
    private TextView tvAlert;
    /**
     * Matched in onActivityResult so only a return from the pay screen triggers a reload.
     */
    private static final int REQUEST_PAY = 10010;
    /**
     * The one progress dialog shared by both requests; it is null whenever none is showing.
     */
    private ACProgressFlower dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_task_detail);
        initViews();
        initData();
    }

    private void initViews() {
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        tvAlert = (TextView) findViewById(R.id.tv_alert);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvFee = (TextView) findViewById(R.id.tv_fee);
        tvNo = (TextView) findViewById(R.id.tv_no);
        tvMobile = (TextView) findViewById(R.id.tv_phone);
        tvRemark = (TextView) findViewById(R.id.tv_remark);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTransport = (TextView) findViewById(R.id.tv_transport);
        tvAddr = (TextView) findViewById(R.id.tv_addr);
    }

    private void initData() {
        tvTitle.setText("任务明细");
        context = this;
        // The launching intent must carry an "orderNo" extra; both requests send this value.
        orderNo = getIntent().getExtras().getString("orderNo");
        requestData();
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    private void showDialog() {
        Utils.hiddenSoftBorad(this);
        // A new dialog is built only when none is showing, so the reload that follows a
        // confirmation reuses the dialog already open.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ACProgressFlower.Builder(this).build();
            // Non-cancelable so the user cannot dismiss it while a request is still pending.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            // Cleared so the next showDialog builds a fresh dialog.
            dialog = null;
        }
    }

    private void requestData() {
        showDialog();

        String url = getString(R.string.order_detail);
        RequestParams params = new RequestParams();
        params.put("orderno", orderNo);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Dismissed before parsing, so the dialog closes even when the body is not valid
                // JSON.
                dismissDialog();

                String response = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A statusCode of 1 means success; a missing key reads as 0 and takes the
                    // message branch.
                    boolean status = obj.optInt("statusCode") == 1;
                    if (status) {
                        // Only the first element of the "data" array is used.
                        JSONObject data = obj.optJSONArray("data").optJSONObject(0);
                        fillData(data);
                        int orderStatus = data.optInt("OrderStatus");
                        // Only status 0 (pay) and 2 (confirm) get the highlighted background;
                        // these are the two cases confirm acts on, and other statuses leave the
                        // button with no action.
                        boolean enable = orderStatus == 0 || orderStatus == 2;
                        btnConfirm.setBackgroundResource(enable ? R.drawable.sel_yellow : R.drawable.rect_lg2dg_sel2);
                        btnConfirm.setText(orderStatuses[orderStatus]);
                        // Read back as an int in confirm to choose between confirming and paying.
                        btnConfirm.setTag(orderStatus);
                        double price = data.optDouble("CouponPrice");
                        // the coupon price is kept on the button for the pay screen
                        btnConfirm.setTag(R.id.btn_confirm,String.valueOf(price));
                        // Made visible only after both tags are set, so a click always finds them.
                        btnConfirm.setVisibility(View.VISIBLE);
                    } else {
                        Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissDialog();

                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    private void fillData(JSONObject data) {
        tvAddr.setText(data.optString("InstallAddr"));
        tvMobile.setText(data.optString("LinkPhone"));
        tvTime.setText(data.optString("InstallDate"));
        tvRemark.setText(data.optString("Remark"));
        tvTransport.setText(data.optString("TransPort"));
        tvFee.setText("￥" + data.optString("InstallPrice"));
        // The raw price is kept without the currency sign so confirm can parse it as an integer.
        tvFee.setTag(data.optString("InstallPrice"));
        tvNo.setText("单号：" + data.optString("OrderNo"));
        tvContent.setText(data.optString("Content"));
        String mobile = tvMobile.getText().toString().trim();
        // The alert appears only for a non-empty, digits-only phone number, the same test
        // callPhone uses before dialing.
        if (!TextUtils.isEmpty(mobile) && TextUtils.isDigitsOnly(mobile)) {
            tvAlert.setVisibility(View.VISIBLE);
        }
    }

    public void callPhone(View v) {
        String mobile = tvMobile.getText().toString().trim();
        // A number that fails the digits-only check is silently ignored.
        if (!TextUtils.isEmpty(mobile) && TextUtils.isDigitsOnly(mobile)) {
            Utils.callPhone(context, mobile);
        }
    }

    public void confirm(View v) {
        // The Integer order status stored by requestData.
        int tag = (int) v.getTag();
        if (tag == 2) {
            requestConfirm();
        } else if (tag == 0) {
            Intent intent = new Intent(context, PayActivity.class);
            intent.putExtra("osn", String.valueOf(orderNo));
            // The coupon price string is parsed and truncated toward zero, for example "12.5"
            // becomes 12.
            int discount = (int) Double.parseDouble((String) v.getTag(R.id.btn_confirm));
            // The amount is the install price plus the truncated coupon, for example "100" and
            // "20.0" give "120"; the install price tag must hold integer text.
            intent.putExtra("amount", String.valueOf(Integer.parseInt((String) tvFee.getTag()) + discount));
            intent.putExtra("discount", discount);
            startActivityForResult(intent, REQUEST_PAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The order is reloaded only when the pay screen returns RESULT_OK; a cancelled payment
        // leaves the screen as it was.
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            requestData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the order number under "OrderNo", a different key from the "orderno" used by the
     * detail request.
     */
    private void requestConfirm() {
        showDialog();

        String url = getString(R.string.confirm_order);
        RequestParams params = new RequestParams();
        params.put("OrderNo", orderNo);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // On success the dialog stays open, because requestData's showDialog finds it
                // still showing and reuses it, and the reload's handler closes it.
                String response = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing statusCode defaults to 0 and counts as failure.
                    boolean status = obj.optInt("statusCode", 0) == 1;
                    String msg = obj.optString("message");
                    // The server message is shown whether or not the confirmation succeeded.
                    Utils.showCenterToast(context, msg, Toast.LENGTH_SHORT);
                    if (status) {
                        requestData();
                    } else {
                        dismissDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissDialog();

                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }
}
