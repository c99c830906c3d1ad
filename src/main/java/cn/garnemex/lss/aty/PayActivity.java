/*
 * Takes an amount and a discount from the launching intent, shows the payable difference, and
 * starts payment through one of two paths chosen by a radio group. The AlipayUtils path reports
 * back through onResponse. The PayRequest path reports back through a broadcast caught by
 * MyPayReceiver, which is registered in initData and unregistered in onDestroy. Either way the
 * activity sets RESULT_OK or RESULT_CANCELED and finishes, which OrderDetailActivity checks before
 * reloading.
 */
package cn.garnemex.lss.aty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.alipay.AlipayUtils;
import cn.garnemex.lss.alipay.PayResult;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.custom.wxapi.PayRequest;
import cn.garnemex.lss.receiver.BroadcastUtils;
import cn.garnemex.lss.utils.Utils;

import java.text.DecimalFormat;

public class PayActivity extends AppCompatActivity implements AlipayUtils.AlipayCallback {

    private TextView tvTitle, tvFee, tvDiscount, tvDiscount02;

    private RadioGroup rgPay;

    private Context context;

    private MyPayReceiver receiver;
    private ACProgressFlower dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_pay);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvFee = (TextView) findViewById(R.id.tv_fee);
        rgPay = (RadioGroup) findViewById(R.id.rg_pay);
        tvDiscount = (TextView) findViewById(R.id.tv_discount);
        tvDiscount02 = (TextView) findViewById(R.id.tv_discount_02);
    }

    private void initData() {
        tvTitle.setText("支付");
        String amount = getIntent().getStringExtra("amount");
        String discount = getIntent().getExtras().getString("discount");
        // A missing or empty discount counts as 0 and hides the discount and order-money rows, so
        // the payable sum equals amount.
        if (TextUtils.isEmpty(discount)) {
            discount = "0";
            tvDiscount02.setVisibility(View.GONE);
            findViewById(R.id.ll_order_money).setVisibility(View.GONE);
        }
        tvFee.append(amount);
        // The pattern keeps at least one integer digit and exactly two decimals: amount "120.0"
        // minus discount "20.0" formats to "100.00", and 0.5 would give "0.50".
        DecimalFormat df = new DecimalFormat("######0.00");
        String payMoney = df.format(Double.parseDouble(amount) - Double.parseDouble(discount));
        tvDiscount.setText("￥" + payMoney); // 真实需要支付的价格
        tvDiscount.setTag(payMoney); // 真实的价格放在标签中
        tvDiscount02.setText("(享受" + discount + "元的折扣)");
        context = PayActivity.this;
        receiver = new MyPayReceiver();
        IntentFilter filter = new IntentFilter(BroadcastUtils.ACTION_WECHAT_PAY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered with BroadcastUtils.PERMISSION, so only senders holding that
        // permission reach it; this broadcast is how a PayRequest payment reports its outcome.
        registerReceiver(receiver, filter, BroadcastUtils.PERMISSION, null);
    }

    /**
     * 开始支付
     * @param view
     */
    public void pay(View view) {
        // Returns without paying if initData has not stored the payable sum in the tag.
        if (tvDiscount == null || tvDiscount.getTag() == null) {
            return;
        }
        String amount = (String) tvDiscount.getTag();

        if (rgPay.getCheckedRadioButtonId() == R.id.alipay) {
            String osn = getIntent().getStringExtra("osn");
            // Sends the order number with the formatted payable sum; the outcome arrives in
            // onResponse.
            new AlipayUtils(PayActivity.this, this).pay(osn, amount);
        } else {
            // The dialog stays up until PayRequest reports failure or MyPayReceiver gets the
            // payment broadcast. Unlike OrderDetailActivity's dialog, this one can be cancelled
            // with back or an outside touch.
            showDialog();
            String osn = getIntent().getStringExtra("osn");
            new PayRequest(PayActivity.this, osn, new PayRequest.PayCallback() {
                @Override
                public void onFailure() {
                    dismissDialog();
                }
            }).request();
        }
    }

    /**
     * 加载动画
     */
    private void showDialog() {
        Utils.hiddenSoftBorad(context);
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ACProgressFlower.Builder(this).build();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * 关闭加载动画
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    public void onResponse(PayResult result) {
        String resultStatus = result.getResultStatus();
        // A result status of "9000" counts as success for both the toast and the activity result;
        // any other value is a failure.
        Utils.showToast(context, TextUtils.equals(resultStatus, "9000") ? "支付成功" : "支付失败", Toast.LENGTH_SHORT);
        setResult(TextUtils.equals(resultStatus, "9000") ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after unregistering keeps a second pass from unregistering the same
        // receiver twice.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    private class MyPayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the PayRequest dialog first, then ignores any action other than the pay
            // action.
            dismissDialog();
            String action = intent.getAction();
            if (BroadcastUtils.ACTION_WECHAT_PAY.equals(action)) {
                Bundle bundle = (Bundle) intent.getExtras().get("extra");
                int respCode = bundle.getInt("errCode");
                // 0 表示微信支付成功
                Utils.showToast(context, respCode == 0 ? "支付成功" : "您取消了操作", Toast.LENGTH_SHORT);
                PayActivity.this.setResult(respCode == 0 ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }
    }
}
