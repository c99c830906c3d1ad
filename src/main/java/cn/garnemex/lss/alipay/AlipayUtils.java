package cn.garnemex.lss.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an order through Alipay: the order string is unsigned (no merchant key here), the pay call
 * runs on a worker thread and its result comes back on the UI thread.
 */
public class AlipayUtils {
    private Activity mActivity;
    private AlipayCallback mCallback;

    public AlipayUtils(Activity activity, AlipayCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * @param osn    订单号
     * @param amount 支付金额（元）
     */
    public void pay(String osn, String amount) {
        final String payInfo = getOrderInfo(osn, amount) + "&sign=\"\"&sign_type=\"RSA\"";

        // PayTask.pay blocks until Alipay answers, so it runs off the UI thread; the result is
        // posted back so the callback may touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(mActivity);
                final String result = payTask.pay(payInfo, true);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onResponse(new PayResult(result));
                    }
                });
            }
        }).start();
    }

    /**
     * Alipay's key="value" pairs joined by &. osn is both the trade number and part of the body;
     * amount goes as total_fee in yuan; it_b_pay gives 30 minutes to pay.
     */
    private String getOrderInfo(String osn, String amount) {
        return "partner=\"\""
                + "&seller_id=\"\""
                + "&out_trade_no=\"" + osn + "\""
                + "&subject=\"门安装\""
                + "&body=\"订单" + osn + "\""
                + "&total_fee=\"" + amount + "\""
                + "&notify_url=\"\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"";
    }

    public interface AlipayCallback {
        void onResponse(PayResult result);
    }
}
