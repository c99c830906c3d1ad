/*
 * Turns WeChat's reply to a login request into a logged-in user in three steps. onResp takes the
 * authorization code. requestAccessToken exchanges the code with the server for an access token
 * and openid and stores both. requestWxLogin then asks the server to log in with that openid. The
 * result reaches LoginActivity only through broadcasts: ACTION_FINISH after a login, or
 * ACTION_SIGNIN carrying the openid as "wxkey" when the account is not bound. The activity sets no
 * layout and finishes itself when the chain ends or fails, or when the reply is not a successful
 * authorization.
 */
package cn.garnemex.lss.custom.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.receiver.BroadcastUtils;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat answers a login here: code -> access token and openid -> the server's WeChat login.
 * A bound user is logged in (LoginActivity is told to finish); an unbound one is sent to bind a
 * phone number (LoginActivity is told to open BoundActivity).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private Context context;
    /**
     * Stores the access token and openid, and after login the user object as JSON under the key
     * "data".
     */
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = WXEntryActivity.this;
        spUtils = SPUtils.getInstance(this);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // false means the intent carried no WeChat message, so the screen closes at once;
        // otherwise onResp continues the flow.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when a new WeChat reply reaches an instance that is
        // still open.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * Requests coming from WeChat are ignored; only responses drive this screen.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful SendAuth response goes on. A cancelled or denied login, or a response
        // of any other type, just closes the screen.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            requestAccessToken(((SendAuth.Resp) resp).code);
        } else {
            // 用户取消或拒绝授权
            finish();
        }
    }

    /**
     * 用授权码换取access_token和openid
     */
    private void requestAccessToken(String code) {
        String url = getString(R.string.wx_access_token);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("code", code);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    // A successful HTTP reply can still carry an errcode; its errmsg is shown and
                    // the flow stops.
                    if (obj.has("errcode")) {
                        Utils.showToast(context, obj.optString("errmsg"), Toast.LENGTH_SHORT);
                        finish();
                        // finish does not end this method, so the return is what keeps empty
                        // values from being stored and sent to the login call.
                        return;
                    }
                    String openid = obj.optString("openid");
                    // Token and openid are saved before the login call, so they stay stored even
                    // if that call fails.
                    spUtils.putAccessToken(obj.optString("access_token"));
                    spUtils.putWxOpenid(openid);
                    requestWxLogin(openid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    /**
     * 用openid请求微信登录
     */
    private void requestWxLogin(final String openid) {
        String url = getString(R.string.wx_login);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("WXKey", openid);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    // statusCode 1 means the openid belongs to a registered account. Any other
                    // code is treated as not bound, and the message is not read.
                    if (obj.optInt("statusCode") == 1) {
                        Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);

                        JSONObject data = obj.optJSONObject("data");
                        // The whole user object is stored as one JSON string under the key "data".
                        spUtils.putData("data", data.toString());

                        //以手机号绑定推送别名
                        PushManager.getInstance().bindAlias(context, data.optString("Mobile"));

                        //登录成功 关闭登录界面
                        BroadcastUtils.sendBroadcast(context, BroadcastUtils.ACTION_FINISH, new Bundle());
                    } else {
                        //未绑定 去绑定手机号
                        Bundle bundle = new Bundle();
                        bundle.putString("wxkey", openid);
                        BroadcastUtils.sendBroadcast(context, BroadcastUtils.ACTION_SIGNIN, bundle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both branches and after a parse error, so the screen closes once the
                // server has answered, whatever the answer was.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
                finish();
            }
        });
    }
}
