// Stand-in for the Getui push SDK's com.igexin.sdk.PushManager.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * There is no push service here. A push reaches the app as the broadcast the service sends:
 * action ACTION_PUSH, int extra "action" (10001 message, 10002 client id, 10006 feedback,
 * 10007 online state, 10009 tag result) and that type's extras (10001: "payload" byte[],
 * "clientid", "taskid", "messageid").
 */
public class PushManager {
    public static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH_MESSAGE";

    private static final String TAG = "PushManager";
    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        Log.d(TAG, "initialize " + context.getPackageName());
    }

    /**
     * Only logs and returns true; Getui binds the alias on its server.
     */
    public boolean bindAlias(Context context, String alias) {
        Log.d(TAG, "bindAlias " + alias);
        return true;
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        Log.d(TAG, "sendFeedbackMessage " + taskid + " " + messageid + " " + actionid);
        return true;
    }
}
