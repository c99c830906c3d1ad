/*
 * Starts a WeChat payment for one order number. request posts the number to the prepay URL from
 * string resources. On a good reply, sendPayReq copies the returned fields into a PayReq and sends
 * it to WeChat. The caller hears only about failures through PayCallback; WeChat delivers the
 * payment outcome to WXPayEntryActivity.
 */
package cn.garnemex.lss.custom.wxapi;

import android.app.Activity;

import cn.garnemex.lss.custom.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the order's WeChat prepay parameters and hands the payment to WeChat, which
 * answers in WXPayEntryActivity.
 */
public class PayRequest {
    private Activity mActivity;
    private String mOsn;
    private PayCallback mCallback;

    public PayRequest(Activity activity, String osn, PayCallback callback) {
        mActivity = activity;
        mOsn = osn;
        mCallback = callback;
    }

    public void request() {
        String url = mActivity.getString(R.string.wx_prepay);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("osn", mOsn);
        // AsyncHttpClient delivers its callbacks on the thread that started the request, so from
        // the UI thread the callback may touch views.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    JSONObject data = obj.optJSONObject("data");
                    // Only statusCode 1 with a data object counts as success. Any other reply, a
                    // body that is not JSON, or a transport error all end in the same onFailure,
                    // with no reason given.
                    if (obj.optInt("statusCode") == 1 && data != null) {
                        sendPayReq(data);
                    } else {
                        mCallback.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mCallback.onFailure();
            }
        });
    }

    private void sendPayReq(JSONObject data) {
        PayReq req = new PayReq();
        // Field names follow the server's prepay JSON. A missing field becomes an empty string
        // through optString, and nothing here checks for that.
        req.appId = data.optString("appid");
        req.partnerId = data.optString("partnerid");
        req.prepayId = data.optString("prepayid");
        req.packageValue = data.optString("package");
        req.nonceStr = data.optString("noncestr");
        req.timeStamp = data.optString("timestamp");
        req.sign = data.optString("sign");

        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID", false);
        // Registers with the appId taken from the server's reply, then sends the request. sendReq
        // returns at once, and the payment result arrives later in WXPayEntryActivity.
        api.registerApp(req.appId);
        api.sendReq(req);
    }

    public interface PayCallback {
        void onFailure();
    }
}
