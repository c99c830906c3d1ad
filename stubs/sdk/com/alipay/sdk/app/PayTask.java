// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask: no Alipay here, so it answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** The unpaid answer: the user left the cashier. */
    public static final String RESULT_CANCELED = "resultStatus={6001};memo={用户取消};result={}";

    /**
     * Set only by a test: the answer of the next pay() (used once), e.g.
     * "resultStatus={9000};memo={};result={}".
     */
    public static volatile String nextResult;

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once; Alipay's pay() blocks until the cashier closes.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        String result = nextResult;
        nextResult = null;
        return result != null ? result : RESULT_CANCELED;
    }
}
