// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendAuth.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public void toBundle(Bundle bundle) {
            // These "_wx_" keys are this stub's own; the WeChat SDK writes different key names.
            bundle.putString("_wx_type", "auth");
            bundle.putString("_wx_scope", scope);
            bundle.putString("_wx_state", state);
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
