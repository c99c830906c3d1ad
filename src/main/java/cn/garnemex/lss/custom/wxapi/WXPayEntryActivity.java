/*
 * Receives WeChat's payment result and forwards only its error code, under "errCode" in an
 * ACTION_WECHAT_PAY broadcast, then closes. The code is not checked here; the receiver decides
 * what it means.
 */
package cn.garnemex.lss.custom.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.garnemex.lss.receiver.BroadcastUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat answers a payment here; the answer goes on to PayActivity as a broadcast.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current when a reused instance receives a new reply.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Every response is forwarded, success or not. BaseResp.ErrCode.ERR_OK means paid; any
        // other code is a failure or a cancel.
        Bundle bundle = new Bundle();
        bundle.putInt("errCode", resp.errCode);
        BroadcastUtils.sendBroadcast(this, BroadcastUtils.ACTION_WECHAT_PAY, bundle);
        finish();
    }
}
