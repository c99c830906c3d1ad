// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayReq.
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public void toBundle(Bundle bundle) {
        // These "_wx_" keys are this stub's own, not the key names the WeChat SDK writes.
        bundle.putString("_wx_type", "pay");
        bundle.putString("_wx_appid", appId);
        bundle.putString("_wx_partnerid", partnerId);
        bundle.putString("_wx_prepayid", prepayId);
        bundle.putString("_wx_package", packageValue);
        bundle.putString("_wx_noncestr", nonceStr);
        bundle.putString("_wx_timestamp", timeStamp);
        bundle.putString("_wx_sign", sign);
    }
}
