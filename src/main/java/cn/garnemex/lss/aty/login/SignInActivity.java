/*
 * Registration screen that collects a phone number, a verification code, a password typed twice
 * and an agreement tick, then registers the account with the server. getCode posts the phone
 * number to request a code, and a reply with statusCode 1 locks the code button behind a 60-second
 * countdown. commit checks the fields in a fixed order and only then calls requestSignin. That
 * request adds an optional extra pair taken from the launching Intent, stores the response's data
 * object in SPUtils under "data", and returns RESULT_OK. Leaving by back returns RESULT_CANCELED,
 * and the one shared timer is cancelled in onDestroy.
 */
package cn.garnemex.lss.aty.login;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.aty.AgreementActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
	注册界面
 */
public class SignInActivity extends AppCompatActivity {

	private EditText etPhone;
	private EditText etCode;
	private EditText etPsw01;
	private EditText etPsw02;
	private CheckBox cb;
	private TextView tvTitle;
	private TextView tvCode;
	private Context context;
	private SPUtils spUtils;
	/**
	 * Created on the first successful code request and reused afterwards, so every later countdown
	 * restarts this same instance.
	 */
	private CountDownTimer timer = null;
	/**
	 * Rebuilt on every sign-in request; the success and failure callbacks dismiss whichever
	 * instance the field holds at that moment.
	 */
	ACProgressFlower dialog;
	/**
	 * Built lazily once and reused for every code request.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_signin);

		initViews();
		initData();
	}

	private void initViews() {
		cb = (CheckBox) findViewById(R.id.cb);
		// Starts unticked, so the user must tick the agreement explicitly before commit will send
		// anything.
		cb.setChecked(false);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etPsw01 = (EditText) findViewById(R.id.psw01);
		etPsw02 = (EditText) findViewById(R.id.psw02);
		etPhone = (EditText) findViewById(R.id.user_name);
		etCode = (EditText) findViewById(R.id.et_code);
		tvCode = (TextView) findViewById(R.id.tv_code);
	}

	private void initData() {
		tvTitle.setText("注册");
		// The click handlers and network callbacks read this field, so initData must run in
		// onCreate before any of them can fire.
		context = this;
		spUtils = SPUtils.getInstance(this);
	}

	public void onBackButtonClick(View v) {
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
		// The caller receives RESULT_CANCELED whenever the user leaves without registering,
		// whether through the title-bar button or the system back key.
		setResult(RESULT_CANCELED);
		finish();
	}

	/*
		获取验证码
	 */
	public void getCode(View v) {
		Utils.hiddenSoftBorad(context);
		String phone = etPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			Utils.showToast(context, "请输入手机号码", Toast.LENGTH_SHORT);
		} else {
			requestCode(phone);
		}
	}


	/*
		请求验证码
	 */
	private void requestCode(String phone) {
		// Not cancelable, so the user stays blocked until one of the two callbacks dismisses it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setMessage("请求中..");
			progressDialog.setCancelable(false);
		}
		progressDialog.show();

		String url = getString(R.string.getcode);
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		params.put("flag", 2);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				progressDialog.dismiss();
				// Decodes the body with the platform default charset.
				String str = new String(bytes);
				try {
					JSONObject obj = new JSONObject(str);
					// optInt yields 0 when statusCode is missing, so a reply without it shows the
					// message but never starts the countdown.
					int status = obj.optInt("statusCode");
					String msg = obj.optString("message");
					Utils.showToast(context, msg, Toast.LENGTH_SHORT);

					if (status == 1) {
						tvCode.setEnabled(false);
						tvCode.setBackgroundResource(R.drawable.rect_lg2dg_sel2);
						if (timer == null) {
							// Runs 60 000 ms with 1 000 ms ticks; onTick gets the remaining
							// milliseconds, and integer division truncates them, so 59 400 is
							// shown as "59".
							timer = new CountDownTimer(60 * 1000, 1000) {
								@Override
								public void onTick(long l) {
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
						// Runs on every successful request, restarting the shared timer from a
						// full 60 seconds.
						timer.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				Utils.showToast(context, "网路开小差了,再试一次吧~", Toast.LENGTH_SHORT);
			}
		});
	}

	private void requestSignin(String pwd, String phone, String code) {
		dialog = new ACProgressFlower.Builder(this).build();
		dialog.setCancelable(false);
		dialog.show();

		String url = getString(R.string.signin);
		RequestParams params = new RequestParams();
		params.put("Mob", phone);
		params.put("Code", code);
		params.put("Pwd", pwd);
		// Both the key and its value come from the launching Intent; if the key is null or empty,
		// only Mob, Code and Pwd are sent.
		String key = getIntent().getStringExtra("key");
		if (!TextUtils.isEmpty(key)) {
			String value = getIntent().getStringExtra("value");
			params.put(key, value);
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						dialog.dismiss();
						String str = new String(bytes);
						try {
							JSONObject obj = new JSONObject(str);
							// Any statusCode other than -1 counts as success, including 0, which
							// is what a missing key produces.
							boolean ok = obj.optInt("statusCode") != -1;
							Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
							if (ok) {
								JSONObject data = obj.optJSONObject("data");
								// Stores the response's data object as a JSON string under "data"
								// before finishing with RESULT_OK.
								spUtils.putData("data", data.toString());
								setResult(RESULT_OK);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
						dialog.dismiss();
						Utils.showToast(context, "网络开小差了，再试一次吧~", Toast.LENGTH_SHORT);
					}
				}
		);

	}

	/*
		注册提交
	 */
	public void commit(View v) {
		Utils.hiddenSoftBorad(this);
		String phone = etPhone.getText().toString();
		String pwd = etPsw01.getText().toString();
		String pwd2 = etPsw02.getText().toString();
		String code = etCode.getText().toString();
		// Only the first failing check is reported. Empty fields and an unticked checkbox get a
		// toast plus a shake, while mismatched passwords get only a toast.
		if (TextUtils.isEmpty(phone))
			warn(etPhone, "手机号码不能为空哦");
		else if (TextUtils.isEmpty(code))
			warn(etCode, "请输入验证码");
		else if (TextUtils.isEmpty(pwd))
			warn(etPsw01, "请输入登录密码");
		else if (TextUtils.isEmpty(pwd2))
			warn(etPsw02, "请再次输入登录密码");
		else if (!pwd.equals(pwd2))
			Utils.showToast(context, "两次输入的密码不一致", Toast.LENGTH_SHORT);
		else if (!cb.isChecked())
			warn(cb, "请先同意用户协议");
		else {
			requestSignin(pwd, phone, code);
		}
	}

	/*
		请阅读用户协议
	 */
	public void showAgreement(View v) {
		startActivity(new Intent(this, AgreementActivity.class));
	}

	/**
	 * Shows the message and plays the shake animation on the given view, pointing the user at the
	 * field to fix.
	 */
	private void warn(View v, String msg) {
		Utils.showToast(context, msg, Toast.LENGTH_SHORT);
		Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		v.startAnimation(shakeAnimation);
	}
}
