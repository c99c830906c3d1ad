/*
 * Password-reset screen with two server calls: one asks for a verification code for the entered
 * phone number, the other sends phone, code and new password together. A code request with
 * statusCode 1 disables the code button and starts a 60-second countdown that shows the seconds
 * left and then restores the button. commit checks the fields in a fixed order before sending the
 * reset request. Any reset reply whose statusCode is not -1 closes the screen. The countdown is
 * kept in one field so later requests restart it and onDestroy can cancel it.
 */
package cn.garnemex.lss.aty.login;

import android.app.ProgressDialog;
import android.content.Context;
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
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FindpwdActivity extends AppCompatActivity {

    private Context context;

    /**
     * Spinner for the reset request; a new one is built on every call to requestResetPwd.
     */
    ACProgressFlower dialog;

    private TextView tvTitle;
    private EditText etPsw01;
    private EditText etPsw02;
    private EditText etPhone;
    private EditText etCode;
    private TextView tvCode;
    /**
     * Spinner for code requests; it is built on first use and then reused.
     */
    private ProgressDialog progressDialog;

    /**
     * Built on the first successful code request and restarted on each later one, so at most one
     * countdown exists per screen.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_pwd);

        initViews();
        // Must run after initViews, because it writes into tvTitle.
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etPsw01 = (EditText) findViewById(R.id.psw01);
        etPsw02 = (EditText) findViewById(R.id.psw02);
        etPhone = (EditText) findViewById(R.id.user_name);
        etCode = (EditText) findViewById(R.id.et_code);
        tvCode = (TextView) findViewById(R.id.tv_code);
    }

    private void initData() {
        tvTitle.setText("找回密码");
        context = FindpwdActivity.this;
    }

    /**
     * The View-argument signature matches what a layout onClick attribute expects.
     */
    public void onBackButtonClick(View view){
        finish();
    }

    @Override
    protected void onDestroy() {
        // a countdown still running would go on touching this screen's views
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public void getCode(View v){
        Utils.hiddenSoftBorad(context);

        String phone = etPhone.getText().toString();

        // Only emptiness is checked here; the number's format is left to the server.
        if(TextUtils.isEmpty(phone)){
            Utils.showToast(context, "请输入手机号码", Toast.LENGTH_SHORT);
            return;
        }

        requestCode(phone);
    }

    private void requestCode(String phone) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage("请求中..");
            // The user cannot dismiss the spinner; only onSuccess or onFailure closes it.
            progressDialog.setCancelable(false);
        }

        progressDialog.show();

        String url =  getString(R.string.getcode);

        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("flag", 1);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                progressDialog.dismiss();

                // The body is decoded with the platform default charset.
                String s = new String(bytes);

                try {
                    JSONObject obj = new JSONObject(s);
                    int status = obj.optInt("statusCode");
                    String msg = obj.optString("message");
                    // The server's message is shown whatever the status turns out to be.
                    Utils.showToast(context, msg, Toast.LENGTH_SHORT);

                    if(status == 1){  //请求成功

                        // Disabling the button blocks a second request while the countdown runs.
                        tvCode.setEnabled(false);
                        tvCode.setBackgroundResource(R.drawable.rect_lg2dg_sel2);

                        if(timer == null){
                            timer = new CountDownTimer(60000, 1000){

                                @Override
                                public void onTick(long l) {
                                    // Integer division drops the milliseconds; for example, 59,987
                                    // ms left shows as 59.
                                    tvCode.setText(String.valueOf(l / 1000));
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
                    // A body that is not JSON is only logged; the spinner is already gone and no
                    // toast appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                // Covers network errors and non-2xx responses.
                Utils.showToast(context, "网路开小差了,再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Note the argument order (pwd, phone, code); it differs from the order the parameters are put
     * below.
     */
    private void requestResetPwd(final String pwd, final String phone, String code) {

        dialog = new ACProgressFlower.Builder(FindpwdActivity.this).build();
        dialog.setCancelable(false);
        dialog.show();

        String url = getString(R.string.reset_pwd);

        RequestParams params = new RequestParams();
        params.put("Mob", phone);
        params.put("Code", code);
        params.put("Pwd", pwd);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                dialog.dismiss();

                String s = new String(bytes);

                try {
                    JSONObject obj = new JSONObject(s);
                    boolean status = false;
                    // optInt gives 0 when statusCode is missing, so a missing code is also treated
                    // as success here; only an explicit -1 counts as failure.
                    if(obj.optInt("statusCode") != -1){
                        status = true;
                    }

                    String msg = obj.optString("message");
                    Utils.showToast(context, msg, Toast.LENGTH_SHORT);

                    if(status){
                        // Closing returns the user to the screen that opened this one.
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.dismiss();
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    public void commit(View v){
        Utils.hiddenSoftBorad(FindpwdActivity.this);

        String phone = etPhone.getText().toString();
        String pwd = etPsw01.getText().toString();
        String pwd2 = etPsw02.getText().toString();
        String code = etCode.getText().toString();


        // Checks run in order and stop at the first problem; with every field empty, only the
        // phone warning appears.
        if(TextUtils.isEmpty(phone)){
            warn(etPhone, "手机号码不能为空哦");
        }else if(TextUtils.isEmpty(code)){
            warn(etCode, "请输入验证码");
        }else if(TextUtils.isEmpty(pwd)){
            warn(etPsw01, "请输入登录密码");
        }else if(TextUtils.isEmpty(pwd2)){
            warn(etPsw02, "请再次输入登录密码");
        }else if(!pwd.equals(pwd2)){
            Utils.showToast(context, "两次输入的密码不一致", Toast.LENGTH_SHORT);
        }else{
            requestResetPwd(pwd, phone, code);
        }
    }

    /**
     * Shows the message and plays the shake animation on the offending field.
     */
    private void warn(View v, String msg){
        Utils.showToast(context, msg, Toast.LENGTH_SHORT);
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        v.startAnimation(shakeAnimation);
    }
}
