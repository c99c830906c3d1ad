// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    /** Writes the request's fields as the extras WeChat receives. */
    public abstract void toBundle(Bundle bundle);
}
