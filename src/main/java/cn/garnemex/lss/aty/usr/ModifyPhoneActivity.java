/*
 * Changes the account's mobile number. getCode checks that the trimmed input is exactly 11
 * characters and asks the server for an SMS code. It then disables the tapped button and starts a
 * 60-second countdown shown in tvCode, which re-enables tvCode when it ends. commit checks mobile,
 * code and password in that order, and modify posts them with the stored UserId. A statusCode of 1
 * saves the new number in SPUtils under "Mobile" and closes with RESULT_OK. The shared timer is
 * cancelled in onDestroy.
 */
package cn.garnemex.lss.aty.usr;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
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

public class ModifyPhoneActivity extends AppCompatActivity {

    private TextView tvTitle;
    private TextView tvCode;
    private EditText etMobile;
    private EditText etCode;
    private EditText etPwd;
    private TextView tvMobile;

    private Context context;
    private SPUtils spUtils;
    private ACProgressFlower dialog;
    /**
     * Created by the first successful getCode and reused, so later taps restart the same
     * countdown.
     */
    private CountDownTimer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_mobile);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvCode = (TextView) findViewById(R.id.tv_code);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etCode = (EditText) findViewById(R.id.et_code);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        tvMobile = (TextView) findViewById(R.id.tv_mobile);
    }

    private void initData() {
        context = this;
        spUtils = SPUtils.getInstance(this);
        tvTitle.setText("更改手机号");
        tvMobile.setText(spUtils.getString("Mobile", ""));
    }

    public void getCode(View v) {
        String mobile = etMobile.getText().toString();
        // Only the trimmed length is checked, so any 11 characters pass, and the trimmed value is
        // what gets sent.
        if (TextUtils.isEmpty(mobile)) {
            Utils.showToast(this, "请输入手机号码", Toast.LENGTH_SHORT);
        } else if (mobile.trim().length() != 11) {
            Utils.showToast(this, "请输入正确的手机号码", Toast.LENGTH_SHORT);
        } else {
            getSmsCode(mobile.trim());
            v.setEnabled(false);
            v.setBackgroundResource(R.drawable.rect_lg2dg_sel2);
            if (timer == null) {
                // Counts 60000 ms in 1000 ms steps. onTick prints whole seconds left, so 59000 ms
                // shows "59".
                timer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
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
    }

    private void getSmsCode(String mobile) {
        String url = getString(R.string.getcode);
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // The request carries a flag value of 2. It shows no spinner, and the server's message is
        // toasted whatever its status.
        params.put("flag", 2);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    String msg = obj.optString("message");
                    Utils.showToast(context, msg, Toast.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(context, "网路开小差了,再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    public void commit(View v) {
        String mobile = etMobile.getText().toString();
        // Each check stops at the first missing or invalid field and shows one toast, so only one
        // problem is reported per tap.
        if (TextUtils.isEmpty(mobile)) {
            Utils.showToast(this, "请输入手机号码", Toast.LENGTH_SHORT);
        } else if (mobile.trim().length() != 11) {
            Utils.showToast(this, "请输入正确的手机号码", Toast.LENGTH_SHORT);
        } else {
            String code = etCode.getText().toString();
            if (TextUtils.isEmpty(code)) {
                Utils.showToast(this, "请输入验证码", Toast.LENGTH_SHORT);
            } else {
                String pwd = etPwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    Utils.showToast(this, "请输入密码", Toast.LENGTH_SHORT);
                } else {
                    modify(code, mobile.trim(), pwd);
                }
            }
        }
    }

    private void showDialog() {
        Utils.hiddenSoftBorad(this);
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ACProgressFlower.Builder(this).build();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    private void modify(String code, final String mobile, String pwd) {
        showDialog();
        String url = getString(R.string.modify_phone);
        RequestParams params = new RequestParams();
        // The password is sent as typed, with no trimming or encoding.
        params.put("Mob", mobile);
        params.put("Code", code);
        params.put("Pwd", pwd);
        params.put("userid", spUtils.getString("UserId", ""));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissDialog();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    boolean result = obj.optInt("statusCode") == 1;
                    Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                    if (result) {
                        // Stores the trimmed number that was sent, which is what tvMobile shows on
                        // the next visit.
                        spUtils.putVal("Mobile", mobile);
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissDialog();
                Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
            }
        });
    }

    public void onBackButtonClick(View v) {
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

}
