/*
 * Adapts the Tencent SDK's IUiListener to UIListenerCallback. Cancel and error first show a toast
 * (the error's errorMessage for errors) and then forward to the callback, while completion passes
 * the raw response straight through. Context and callback are fixed in the constructor and are
 * dereferenced on every event.
 */
package cn.garnemex.lss.aty.login;

import android.content.Context;
import android.widget.Toast;

import cn.garnemex.lss.utils.Utils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class BaseUiListener implements IUiListener {
    private UIListenerCallback mCallback;
    private Context mContext;

    public BaseUiListener(Context context, UIListenerCallback callback) {
        mCallback = callback;
        mContext = context;
    }

    @Override
    public void onCancel() {
        Utils.showToast(mContext, "您取消了qq登录操作", Toast.LENGTH_SHORT);
        mCallback.onCancel();
    }

    @Override
    public void onComplete(Object response) {
        mCallback.onComplete(response);
    }

    @Override
    public void onError(UiError e) {
        Utils.showToast(mContext, e.errorMessage, Toast.LENGTH_SHORT);
        mCallback.onError(e);
    }

    /**
     * Empty, and none of this class's callbacks invoke it.
     */
    protected void doComplete(JSONObject values) {

    }

    public interface UIListenerCallback {
        void onComplete(Object response);

        void onError(UiError e);

        void onCancel();
    }
}
