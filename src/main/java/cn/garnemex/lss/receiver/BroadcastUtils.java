package cn.garnemex.lss.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BroadcastUtils {
    public static final String ACTION_SIGNIN = "cn.garnemex.lss.action.signin";
    public static final String ACTION_FINISH = "cn.garnemex.lss.action.finish";
    public static final String ACTION_WECHAT_PAY = "cn.garnemex.lss.action.wechat.pay";
    /** A signature permission: only this app may send or receive these broadcasts. */
    public static final String PERMISSION = "cn.garnemex.lss.permission.BROADCAST";

    /**
     * Receivers read the payload back with getBundleExtra("extra"). Only receivers holding
     * PERMISSION get it, and they register with it so that no other app can send them one.
     */
    public static void sendBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtra("extra", bundle);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.sendBroadcast(intent, PERMISSION);
    }
}
