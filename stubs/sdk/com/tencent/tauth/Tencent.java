// Stand-in for the QQ Connect SDK's com.tencent.tauth.Tencent: QQ's authorisation is an activity
// answering by result intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Action of QQ's authorisation screen. */
    public static final String ACTION_AUTH = "com.tencent.qq.AUTH";

    private String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Asks QQ to authorise; QQ answers through onActivityResult with REQUEST_LOGIN, which the
     * caller passes on to onActivityResultData.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_AUTH);
        intent.putExtra("appid", mAppId);
        intent.putExtra("scope", scope);
        // Throws ActivityNotFoundException when nothing takes the action, where the QQ SDK falls
        // back to a web login.
        activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
    }

    /**
     * RESULT_CANCELED: onCancel. No answer, or an answer with a non-zero int "error_code": onError
     * with "error_code", "error_msg", "error_detail". Otherwise onComplete with a JSONObject of the
     * extras "openid", "access_token", "expires_in".
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            listener.onError(new UiError(-1, "no answer", null));
            return true;
        }
        int code = extras.getInt("error_code");
        if (code != 0) {
            listener.onError(new UiError(code, extras.getString("error_msg"),
                    extras.getString("error_detail")));
            return true;
        }
        JSONObject obj = new JSONObject();
        try {
            for (String key : new String[]{"openid", "access_token", "expires_in"}) {
                if (extras.containsKey(key)) {
                    obj.put(key, extras.get(key));
                }
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return true;
        }
        listener.onComplete(obj);
        return true;
    }
}
