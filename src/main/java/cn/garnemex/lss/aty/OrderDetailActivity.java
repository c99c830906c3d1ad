/*
 * Shows one installation order fetched from the server and drives its next step from the order's
 * status. onCreate binds the views and calls requestData. requestData fetches the order by the
 * "order_id" extra and passes the data object to fillData, which fills in the address, contact,
 * transport and per-door price text. The status sets the confirm button's label, background and
 * tag. confirm reads that tag and either opens PayActivity for a result or posts a confirmation
 * through requestConfirm. A successful payment and a successful confirmation both end in
 * requestData again, so the screen redraws with the new status, and one shared progress dialog
 * covers each request.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends AppCompatActivity {
    private TextView tvTitle, tvNo, tvAddr, tvMobile, tvTime, tvRemark, tvFee, tvContent, tvName, tvTransportBegin,
            tvTransportEnd, tvTransportFee, tvNoTransport, tvWorkerid;
    private Button btnConfirm;
    private LinearLayout llNeedTransport, llExtraInfo;

    private Context context;

    private ACProgressFlower dialog;

    /**
     * Button labels indexed directly by the server's OrderStatus value, so status n shows entry n;
     * only statuses 0 and 2 lead to an action in confirm.
     */
    private String[] orderStatuses = new String[] {"去支付", "待抢单", "确认", "待结算", "已取消", "待安装", "技工已确认", "已结算"};

    /**
     * Request code that onActivityResult matches to know a result came back from PayActivity.
     */
    private static final int REQUEST_PAY = 10010;

    private TextView tvAlert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_order_detail);
        initViews();
        initData();
    }

    private void initViews() {
        tvNoTransport = (TextView) findViewById(R.id.tv_no_transport);
        llNeedTransport = (LinearLayout) findViewById(R.id.ll_need_transport);
        llExtraInfo = (LinearLayout) findViewById(R.id.ll_extra_info);
        tvName = (TextView) findViewById(R.id.tv_name);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        tvAlert = (TextView) findViewById(R.id.tv_alert);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvFee = (TextView) findViewById(R.id.tv_fee);
        tvNo = (TextView) findViewById(R.id.tv_no);
        tvMobile = (TextView) findViewById(R.id.tv_phone);
        tvRemark = (TextView) findViewById(R.id.tv_remark);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTransportBegin = (TextView) findViewById(R.id.tv_transport_begin);
        tvTransportEnd = (TextView) findViewById(R.id.tv_transport_end);
        tvAddr = (TextView) findViewById(R.id.tv_addr);
        tvTransportFee = (TextView) findViewById(R.id.tv_transport_fee);
        tvWorkerid = (TextView) findViewById(R.id.tv_workerid);
    }

    /**
     * context is set before requestData so the response handlers, which toast through it, have it
     * ready.
     */
    private void initData() {
        tvTitle.setText("任务明细");
        context = this;
        requestData();
    }

    public void onBackButtonClick(View view) {
        finish();
    }

    /**
     * 加载动画
     */
    private void showDialog() {
        Utils.hiddenSoftBorad(OrderDetailActivity.this);
        // A new dialog is built only when none is showing, so requestConfirm followed by
        // requestData keeps a single dialog. It is not cancelable, which blocks the screen until
        // the request ends.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ACProgressFlower.Builder(OrderDetailActivity.this).build();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 关闭加载动画
     */
    private void dismissDialog() {
        // The reference is dropped after closing, so the next showDialog builds a fresh dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    private void requestData() {
        showDialog();
        String url = getString(R.string.get_order_detail);
        RequestParams params = new RequestParams();
        // The server looks the order up by the "order_id" extra; the "orderNo" extra is used
        // separately for display, confirming and paying.
        params.put("OrderID", getIntent().getExtras().getString("order_id"));
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is closed first, so it also goes away when the body is not valid JSON
                // or the status is not 1.
                dismissDialog();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    // A statusCode of 1 means success; a missing field reads as 0 and takes the
                    // error-toast branch.
                    boolean status = obj.optInt("statusCode") == 1;
                    if (status) {
                        JSONObject data = obj.optJSONObject("data");
                        fillData(data);
                        int orderStatus = data.optInt("OrderStatus");
                        // Statuses 0 and 2 are the actionable ones and get the highlighted
                        // background; every other status keeps the button visible with the other
                        // drawable.
                        boolean enable = (orderStatus == 0 || orderStatus == 2);
                        btnConfirm.setBackgroundResource(enable ? R.drawable.sel_yellow : R.drawable.rect_lg2dg_sel2);
                        btnConfirm.setText(orderStatuses[orderStatus]);
                        // The status is stored as the plain tag, which confirm casts back to int
                        // to pick its action.
                        btnConfirm.setTag(orderStatus);
                        // 拿到红包的钱
                        double price = data.optDouble("couponPrice");
                        // The coupon amount goes under a second, keyed tag so it does not clash
                        // with the status tag; confirm parses it back when opening the payment
                        // page.
                        btnConfirm.setTag(R.id.btn_confirm, String.valueOf(price));
                        btnConfirm.setVisibility(View.VISIBLE);
                        // Statuses 5, 2 and 7 reveal the extra block with the JgNo value; every
                        // other status hides it again, which matters when a reload changes the
                        // status.
                        if (orderStatus == 5 || orderStatus == 2 || orderStatus == 7) {
                            tvWorkerid.setText(data.optString("JgNo"));
                            llExtraInfo.setVisibility(View.VISIBLE);
                        } else {
                            llExtraInfo.setVisibility(View.GONE);
                        }
                    } else {
                        // On a non-success status the server's own message is shown and the views
                        // keep their previous content.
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

    @SuppressWarnings("ConstantConditions")
    private void fillData(JSONObject data) {
        tvAddr.setText(data.optString("TransportEnd") + data.optString("InstallAddr"));
        tvMobile.setText(data.optString("LinkPhone"));
        tvTime.setText(data.optString("InstallDate"));
        tvRemark.setText(data.optString("Remark"));
        tvName.setText(data.optString("InstallName"));

        /****************物流部分****************/
        boolean isTransportNeeded = data.optInt("Transport") == 1;
        // Transport equal to 1 shows the start, end and price of the transport; any other value,
        // including a missing field, shows the no-transport view instead.
        if (isTransportNeeded) {
            tvTransportBegin.setText(data.optString("TransportBegin"));
            tvTransportEnd.setText(data.optString("TransportEnd"));
            tvTransportFee.setText("￥" + data.optString("TransportPrice"));
            llNeedTransport.setVisibility(View.VISIBLE);
            tvNoTransport.setVisibility(View.GONE);
        } else {
            llNeedTransport.setVisibility(View.GONE);
            tvNoTransport.setVisibility(View.VISIBLE);
        }

        tvFee.setText("￥" + data.optString("InstallPrice"));
        // The raw InstallPrice string is kept in the tag without the ￥ sign, so confirm can parse
        // it as a number.
        tvFee.setTag(data.optString("InstallPrice"));
        tvNo.setText("订单编号：" + getIntent().getExtras().getString("orderNo"));
        // Builds one block per DoorInfos entry: its Title, then one line per entry in Lists. For
        // example, a group titled A with one item of DoorType X, DoorNum 2, DoorPrice 300, Floor 3
        // and FloorPrice 10 gives "A\nX：2樘 ￥300/樘；搬运到3楼 ￥10/樘；\n".
        StringBuilder contents = new StringBuilder();
        JSONArray doorsInfo = data.optJSONArray("DoorInfos");
        for (int i = 0; i < doorsInfo.length(); i++) {
            JSONObject doorInfo = doorsInfo.optJSONObject(i);
            JSONArray subdoors = doorInfo.optJSONArray("Lists");
            contents.append(doorInfo.optString("Title"));
            for (int j = 0; j < subdoors.length(); j++) {
                JSONObject subdoor = subdoors.optJSONObject(j);
                contents.append("\n" + subdoor.optString("DoorType") + "：" + subdoor.optString("DoorNum") + "樘 ￥"
                        + subdoor.optInt("DoorPrice") + "/樘；");
                // 打门洞价格,数量,备注
                int ChaiQiangPrice = subdoor.optInt("ChaiQiangPrice");
                String ChaiQiangRemark = subdoor.optString("ChaiQiangLength");
                // 拆旧价格
                int ChaiJiuPrice = subdoor.optInt("ChaiJiuPrice");
                // 灌浆价格.
                int FillPrice = subdoor.optInt("FillPrice");
                // 搬运价格
                int FloorPrice = subdoor.optInt("FloorPrice");
                // 搬运楼层
                int Floor = subdoor.optInt("Floor");
                // Each extra charge is added only when its price is above zero, and optInt gives 0
                // for a missing field, so absent charges are left out. The carrying line below is
                // always written and ends each item with a newline.
                if (ChaiQiangPrice > 0) {
                    contents.append("打门洞费用(" + ChaiQiangRemark + ") ￥" + ChaiQiangPrice + "/樘；");
                }
                if (FillPrice > 0) {
                    contents.append("灌浆费用 ￥" + FillPrice + "/樘；");
                }
                if (ChaiJiuPrice > 0) {
                    contents.append("拆旧费用 ￥" + ChaiJiuPrice + "/樘；");
                }
                contents.append("搬运到" + Floor + "楼 ￥" + FloorPrice + "/樘；\n");
            }
            // Groups are separated by one extra blank line, with none added after the last group.
            if (i != doorsInfo.length() - 1) {
                contents.append("\n");
            }
        }
        tvContent.setText(contents.toString());
        String mobile = tvMobile.getText().toString().trim();
        // The alert view is shown only when the phone number is non-empty and all digits, the same
        // test callPhone applies before dialing.
        if (!TextUtils.isEmpty(mobile) && TextUtils.isDigitsOnly(mobile)) {
            tvAlert.setVisibility(View.VISIBLE);
        }
    }

    public void callPhone(View v) {
        // 拨打电话
        String mobile = tvMobile.getText().toString().trim();
        if (!TextUtils.isEmpty(mobile) && TextUtils.isDigitsOnly(mobile)) {
            Utils.callPhone(context, mobile);
        }
    }

    /**
     * 确认完成任务
     * @param v
     */
    public void confirm(View v) {
        // The tag is the OrderStatus set in requestData, so this relies on a completed load.
        // Status 2 confirms, status 0 pays, and any other status does nothing.
        int tag = (int) v.getTag();
        if (tag == 2) {
            requestConfirm();
        } else if (tag == 0) {
            // 跳到支付页面
            Intent intent = new Intent(context, PayActivity.class);
            intent.putExtra("osn", String.valueOf(getIntent().getExtras().getString("orderNo")));
            // 拿到红包的钱
            double discount = Double.parseDouble((String) v.getTag(R.id.btn_confirm));
            // amount is the install price plus the coupon, and discount is the coupon, so
            // PayActivity can subtract them again. An InstallPrice of "100" and a coupon of "20.0"
            // send amount "120.0" and discount "20.0", and the payable sum shown there is 100.00.
            intent.putExtra("amount", String.valueOf(Double.parseDouble((String) tvFee.getTag()) + discount));
            intent.putExtra("discount", String.valueOf(discount));
            startActivityForResult(intent, REQUEST_PAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from PayActivity reloads the order; a cancelled or failed payment leaves
        // the screen as it is.
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            requestData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestConfirm() {
        showDialog();
        String url = getString(R.string.confirm_order);
        RequestParams params = new RequestParams();
        // Confirmation is keyed by the "orderNo" extra, unlike the detail fetch, which uses
        // "order_id".
        params.put("OrderNo", getIntent().getExtras().getString("orderNo"));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    boolean status = obj.optInt("statusCode", 0) == 1;
                    String msg = obj.optString("message");
                    // The server message is shown whether or not the status is 1.
                    Utils.showCenterToast(context, msg, Toast.LENGTH_SHORT);
                    if (status) {
                        // On success the dialog is left open and requestData reuses it, because
                        // showDialog builds no second dialog while one is showing; requestData's
                        // handlers then close it.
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

    /**
     * Dials the phone number stored as the service view's string tag; clicks from other view ids
     * are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_service:
                String mobile = (String) view.getTag();
                Utils.callPhone(context, mobile);
                break;
            default:
                break;
        }
    }
}
