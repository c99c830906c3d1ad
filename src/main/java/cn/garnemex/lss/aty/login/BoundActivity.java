/*
 * Binds a mobile number to the account identified by the key/value pair from the launching intent.
 * getCode requests an SMS code, and on success the code button is locked behind a 60-second
 * countdown. bound posts the phone, the code and the pair; on statusCode 1 it stores the returned
 * data in SPUtils and finishes with RESULT_OK. When the server refuses the code request, or the
 * binding answers status 0, SignInActivity is opened with the same pair, and an OK result from it
 * finishes this screen with OK too.
 */
package cn.garnemex.lss.aty.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundActivity extends AppCompatActivity {
    /**
     * Package-visible progress indicator, replaced by each requestBound call.
     */
    ACProgressFlower dialog;
    private Context context;
    private SPUtils spUtils;
    private TextView tvTitle;
    private EditText etMobile;
    private EditText etCode;
    private TextView tvCode;
    private ProgressDialog progressDialog;
    private static final int SIGNIN_REQUEST = 1;
    private String key;
    private String value;
    /**
     * Created on the first successful code request and restarted on later ones, so each restart
     * counts down from a full 60 seconds again.
     */
    private CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_bound);
        // Both extras are required: getExtras() must be non-null, and key names the request
        // parameter that carries value in requestBound().
        key = getIntent().getExtras().getString("key");
        value = getIntent().getExtras().getString("value");
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etMobile = (EditText) findViewById(R.id.user_name);
        etCode = (EditText) findViewById(R.id.et_code);
        tvCode = (TextView) findViewById(R.id.tv_code);
    }

    private void initData() {
        context = this;
        spUtils = SPUtils.getInstance(this);
        tvTitle.setText("绑定手机号码");
    }

    /**
     * The View parameter lets this serve as a click handler, and the view itself is not used. An
     * empty phone only produces a toast. No format check is done beyond emptiness.
     */
    public void getCode(View view) {
        Utils.hiddenSoftBorad(this);
        String phone = etMobile.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(context, "请输入手机号码", Toast.LENGTH_SHORT);
        } else {
            requestCode(phone);
        }
    }

    private void requestCode(String phone) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage("请求中..");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        String url = getString(R.string.getcode);
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("flag", 1);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    String msg = obj.optString("message");
                    // The server message is toasted before the status is checked, so a refused
                    // request shows two toasts in a row.
                    Utils.showToast(context, msg, Toast.LENGTH_SHORT);

                    boolean status = obj.optInt("statusCode") == 1;
                    // Any statusCode other than 1, including a missing one read as 0, is treated
                    // as needing registration and opens sign-in.
                    if (!status) {
                        Utils.showToast(context, "注册后才能绑定手机号哦~", Toast.LENGTH_SHORT);
                        signin(tvCode);
                    } else {
                        // The button is disabled and restyled until onFinish restores it, which
                        // prevents a second request during the countdown.
                        tvCode.setEnabled(false);
                        tvCode.setBackgroundResource(R.drawable.rect_lg2dg_sel2);
                        if (timer == null) {
                            timer = new CountDownTimer(60 * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Integer division shows whole seconds left: 42500 ms
                                    // remaining displays "42".
                                    tvCode.setText(String.valueOf(millisUntilFinished / 1000));
                                }

                                @Override
                                public void onFinish() {
                                    tvCode.setEnabled(true);
                                    tvCode.setBackgroundResource(R.drawable.sel_yellow);
                                    tvCode.setText("获取验证码");
                                }
                            };

                        }
                        timer.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Utils.showToast(context, "网路开小差了,再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    private void requestBound(String phone, String code) {
        // A new dialog is built on every binding request; the field always refers to the latest
        // one for dismissal.
        dialog = new ACProgressFlower.Builder(this).build();
        dialog.setCancelable(false);
        dialog.show();
        String url = getString(R.string.bound_mobile);
        RequestParams params = new RequestParams();
        params.put("Mob", phone);
        params.put("Code", code);
        params.put(key, value);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dialog.dismiss();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    int status = obj.optInt("statusCode");
                    Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);

                    // Status 1 saves the data and closes with OK, and status 0 sends the user to
                    // sign-in. Any other value leaves the screen open with only the server's
                    // message toasted.
                    if (status == 1) {
                        JSONObject data = obj.optJSONObject("data");
                        // Stored as a JSON string under "data", replacing whatever was saved there
                        // before.
                        spUtils.putData("data", data.toString());

                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (status == 0) {
                        signin(tvCode);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialog.dismiss();
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Validates the phone first and then the code, so only the first empty field is warned about
     * and shaken, and no request is sent until both are filled.
     */
    public void bound(View view) {
        Utils.hiddenSoftBorad(this);
        String phone = etMobile.getText().toString();
        String code = etCode.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            warn(etMobile, "手机号码不能为空哦");
        } else if (TextUtils.isEmpty(code)) {
            warn(etCode, "请输入验证码");
        } else {
            requestBound(phone, code);
        }
    }

    /**
     * Pairs the toast with a shake animation on the offending field, so the user sees which input
     * is at fault.
     */
    private void warn(View view, String msg) {
        Utils.showToast(context, msg, Toast.LENGTH_SHORT);
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        view.startAnimation(shakeAnimation);
    }

    /**
     * Routes the title-bar back button through the same onBackPressed path as the system back key.
     */
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // a countdown still running would go on touching this screen's views
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing SignInActivity instance to the front, clearing
     * activities above it, instead of stacking a new one. The same key and value are passed on,
     * and the result returns under SIGNIN_REQUEST.
     */
    public void signin(View view) {
        Intent boundIntent = new Intent(context, SignInActivity.class);
        boundIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        boundIntent.putExtra("key", key);
        boundIntent.putExtra("value", value);
        startActivityForResult(boundIntent, SIGNIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in propagates OK upward and closes this screen. A cancelled
        // sign-in leaves the user here to try again.
        if(requestCode==SIGNIN_REQUEST&&resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
