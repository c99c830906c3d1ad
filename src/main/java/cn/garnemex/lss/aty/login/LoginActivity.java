/*
 * Login screen offering three routes: username and password, WeChat authorization, and QQ
 * authorization. A successful login stores the returned data object under "data" in SPUtils, binds
 * the push alias to its Mobile value, sets RESULT_OK and finishes. The WeChat result comes back as
 * an ACTION_SIGNIN broadcast carrying wxkey, and that key goes straight to the binding screen. A
 * QQ openid is posted to the qq_login endpoint, and any reply without statusCode 1 also leads to
 * binding. Sign-up and binding both return through SIGNIN_REQUEST, so RESULT_OK from either passes
 * on to this screen's caller.
 */
package cn.garnemex.lss.aty.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.receiver.BroadcastUtils;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements BaseUiListener.UIListenerCallback {

    /**
     * Request code shared by SignInActivity and BoundActivity; onActivityResult treats RESULT_OK
     * from either one as a completed login.
     */
    private static final int SIGNIN_REQUEST = 1;

    private BaseUiListener baseUiListener;

    private EditText etUsrName;
    private EditText etPwd;

    private SPUtils spUtils;
    private IWXAPI api;
    private Context context;
    private ACProgressFlower loginDialog;

    /**
     * Spinner for the third-party routes, managed only through showDialog and dismissDialog;
     * password login uses loginDialog instead.
     */
    private ACProgressFlower dialog;

    private void showDialog() {
        Utils.hiddenSoftBorad(context);

        // A new spinner is built only when none is showing, so repeated calls do not stack
        // dialogs.
        if(dialog == null || !dialog.isShowing()){
            dialog = new ACProgressFlower.Builder(LoginActivity.this).build();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void dismissDialog(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog.cancel();
            // Clearing the field lets the next showDialog build a fresh spinner.
            dialog = null;
        }
    }

    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_login);

        // The API must be registered before loginByWechat can call sendReq.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        initViews();
        initData();
    }

    private void initViews() {
        etUsrName = (EditText) findViewById(R.id.user_name);
        etPwd = (EditText) findViewById(R.id.password);
    }

    private void initData() {
        context = LoginActivity.this;

        spUtils = SPUtils.getInstance(this);
        // This activity is passed as the callback, so QQ results come back to onComplete, onError
        // and onCancel.
        baseUiListener = new BaseUiListener(LoginActivity.this, this);

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        //自动填入上次登录的用户名
        String mobile = spUtils.getString("Mobile", "");
        etUsrName.setText(mobile);

        //注册广播接收者 处理注册/关闭登录界面
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter(BroadcastUtils.ACTION_SIGNIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver is registered for both actions, and only senders holding
        // BroadcastUtils.PERMISSION can reach it.
        registerReceiver(receiver, filter, BroadcastUtils.PERMISSION, null);

        filter = new IntentFilter(BroadcastUtils.ACTION_FINISH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter, BroadcastUtils.PERMISSION, null);
    }

    public void login(View view){
        Utils.hiddenSoftBorad(context);

        String usrName = etUsrName.getText().toString();
        if(TextUtils.isEmpty(usrName)){
            Utils.showToast(context, "用户名不能为空哦", Toast.LENGTH_SHORT);
            return;
        }

        String pwd = etPwd.getText().toString();
        if(TextUtils.isEmpty(pwd)){
            Utils.showToast(context, "密码不能为空", Toast.LENGTH_SHORT);
            return;
        }

        requestLogin(usrName, pwd);
    }

    private void requestLogin(String usrName, String pwd) {
        // A new non-cancelable spinner is built for every attempt and dismissed in both response
        // paths.
        loginDialog = new ACProgressFlower.Builder(LoginActivity.this).build();
        loginDialog.setCancelable(false);
        loginDialog.show();

        String url = getString(R.string.login);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", usrName);
        params.put("pwd", pwd);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                loginDialog.dismiss();

                String s = new String(bytes);

                try {
                    JSONObject obj = new JSONObject(s);
                    boolean status = false;
                    // Only statusCode 1 counts as success; every other value, including a missing
                    // one, is a failure.
                    if(obj.optInt("statusCode") == 1){
                        status = true;
                    }

                    if(status){
                        JSONObject data = obj.optJSONObject("data");

                        //以手机号绑定推送别名
                        PushManager.getInstance().bindAlias(context, data.optString("Mobile"));

                        //保存用户个人信息
                        spUtils.putData("data", data.toString());

                        //返回登录成功结果
                        setResult(RESULT_OK);

                        // finish passes RESULT_OK to whoever started this activity for a result.
                        finish();
                    }

                    // The server message is shown for both success and failure.
                    Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                loginDialog.dismiss();
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    public void quickLogin(View view){
        // Only shows a toast; no request is made.
        Utils.showToast(context, "快捷登录...", Toast.LENGTH_SHORT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    public void findPsw(View view){
        startActivity(new Intent(this, FindpwdActivity.class));
    }

    public void loginByWechat(View view){
        // The spinner is cleared by onStop once the authorization app comes to the front;
        // otherwise the WeChat reply arrives later as a broadcast to MyReceiver.
        showDialog();

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "lss";
        api.sendReq(req);
    }

    public void signIn(View view){
        startActivityForResult(new Intent(this, SignInActivity.class), SIGNIN_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sign-up or binding that reports RESULT_OK ends this screen with the same result.
        if(requestCode == SIGNIN_REQUEST && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }else if(requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN){
            // The QQ SDK result goes to baseUiListener, which leads into onComplete, onError or
            // onCancel.
            Tencent.onActivityResultData(requestCode, resultCode, data, baseUiListener);
        }

        // super runs for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void loginByTencent(View view){
        showDialog();
        mTencent.login(LoginActivity.this, "get_user_info", baseUiListener);
    }

    @Override
    public void onComplete(Object response) {
        dismissDialog();
        //登录成功 用openid请求登录
        String key = ((JSONObject) response).optString("openid");
        // "qqkey" serves both as the POST parameter name and as the key passed to the binding
        // screen.
        requestQQLogin("qqkey", key);
    }

    @Override
    public void onError(UiError e) {
        // The field is not cleared here, but showDialog checks isShowing, so a later call still
        // builds a new spinner.
        if(dialog != null){
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel() {
        dismissDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the foreground clears the third-party spinner, including when the authorization
        // app opens.
        dismissDialog();
    }

    private MyReceiver receiver;

    /**
     * Handles two actions: ACTION_SIGNIN sends the WeChat key to binding, and ACTION_FINISH closes
     * this screen as a successful login.
     */
    private class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BroadcastUtils.ACTION_SIGNIN)){
                // The key is read from the bundle stored under the "extra" entry and passed on
                // under the name "WXKey", with no login request made first.
                Bundle bundle = intent.getBundleExtra("extra");
                String value = bundle.getString("wxkey");
                signinOrBound("WXKey", value);
            }else if(intent.getAction().equals(BroadcastUtils.ACTION_FINISH)){
                LoginActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // receiver is assigned in initData during onCreate, so it is normally set by now.
        if(receiver != null){
            unregisterReceiver(receiver);
        }
    }

    /**
     * 请求qq登录
     * @param qqkey 参数名
     * @param openid qq授权得到的openid
     */
    private void requestQQLogin(final String qqkey, final String openid) {
        // Reached from onComplete right after dismissDialog, so a new spinner is built here.
        showDialog();

        String url = getString(R.string.qq_login);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put(qqkey, openid);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                dismissDialog();

                String s = new String(bytes);

                try {
                    JSONObject obj = new JSONObject(s);
                    boolean status = false;
                    // As with password login, only statusCode 1 logs the user in.
                    if (obj.optInt("statusCode") == 1) {
                        status = true;
                    }

                    if (status) {
                        Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);

                        JSONObject data = obj.optJSONObject("data");
                        spUtils.putData("data", data.toString());

                        //以手机号绑定推送别名
                        PushManager.getInstance().bindAlias(context, data.optString("Mobile"));

                        setResult(RESULT_OK);
                        finish();

                    } else {
                        //登录失败 去绑定手机号
                        signinOrBound(qqkey, openid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dismissDialog();
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 去绑定手机号界面
     * @param key 第三方登录的参数名
     * @param value 第三方登录的标识
     */
    private void signinOrBound(String key, String value){
        Utils.showToast(context, "请去绑定手机号", Toast.LENGTH_SHORT);
        // Started with SIGNIN_REQUEST, so a binding that returns RESULT_OK finishes this screen
        // through onActivityResult.
        Intent intent = new Intent(context, BoundActivity.class);
        //清空栈顶的activity
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The parameter name and value are passed on unchanged, for example "qqkey" with the
        // openid, or "WXKey" with the WeChat key.
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        startActivityForResult(intent, SIGNIN_REQUEST);
    }
}
