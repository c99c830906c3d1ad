// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory: WeChat is reached by an
// implicit intent and answers by starting the app's wxapi activities with "_wx_*" extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    /** Action of WeChat's screen that takes a request. */
    public static final String ACTION_SEND_REQ = "com.tencent.mm.action.SEND_REQ";

    /**
     * checkSignature is ignored here; the WeChat SDK checks WeChat's signing certificate when it
     * is true.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Bundle bundle = new Bundle();
            bundle.putString("_wx_appid", mAppId);
            req.toBundle(bundle);
            Intent intent = new Intent(ACTION_SEND_REQ);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Throws ActivityNotFoundException when nothing takes the action; the WeChat SDK
            // returns false instead.
            mContext.startActivity(intent);
            return true;
        }

        /**
         * "_wx_type" "auth" gives a SendAuth.Resp ("_wx_code", "_wx_state"), "pay" a PayResp;
         * "_wx_errCode" (int) is the answer's errCode, ERR_COMM when missing.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String type = intent == null ? null : intent.getStringExtra("_wx_type");
            BaseResp resp;
            if ("auth".equals(type)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("_wx_code");
                auth.state = intent.getStringExtra("_wx_state");
                resp = auth;
            } else if ("pay".equals(type)) {
                resp = new PayResp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra("_wx_errCode", BaseResp.ErrCode.ERR_COMM);
            handler.onResp(resp);
            return true;
        }
    }
}
