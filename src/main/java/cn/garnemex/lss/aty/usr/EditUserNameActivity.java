/*
 * Nickname editor, prefilled from the locally stored "member_nick_name" value. action rejects an
 * empty name, and otherwise editUsername sends Name and UserID to the server as a GET request. On
 * statusCode 1 the new name is saved back to SPUtils, and the screen finishes with RESULT_OK. Any
 * other status shows the server's message and stays open, and a network failure shows a centred
 * toast.
 */
package cn.garnemex.lss.aty.usr;

import android.content.Context;
import android.os.Bundle;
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

/*
	修改用户名字
 */
public class EditUserNameActivity extends AppCompatActivity {

	private TextView tvTitle;
	private EditText etUsername;
	private Context context;
	private SPUtils spUtils;
	private ACProgressFlower dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_username);
		initViews();
		initData();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etUsername = (EditText) findViewById(R.id.et_username);
	}

	private void initData() {
		context = this;
		spUtils = SPUtils.getInstance(context);
		tvTitle.setText("修改用户名");
		etUsername.setText(spUtils.getString("member_nick_name", ""));
	}

	public void onBackButtonClick(View v) {
		// Calls the base implementation directly, skipping the override below; an activity that
		// finishes without setResult still reports RESULT_CANCELED.
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 修改用户名
	 */
	public void action(View v) {
		String userName = etUsername.getText().toString();
		// Only an empty string is rejected; whitespace-only names are still sent.
		if (TextUtils.isEmpty(userName)) {
			Utils.showCenterToast(context, "用户名不能为空", Toast.LENGTH_SHORT);
		}else{
			editUsername(userName);
		}
	}

	/**
	 * A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
	 */
	private void showDialog() {
		if (dialog==null || !dialog.isShowing()) {
			dialog=new ACProgressFlower.Builder(this).build();
			dialog.setCancelable(false);
			dialog.show();
		}
	}


	private void dismissDialog() {
		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
			// Dropping the reference lets the next showDialog build a fresh instance.
			dialog=null;
		}
	}

	/*
		编辑用户名
	 */
	private void editUsername(final String username) {
		showDialog();

		String url = getString(R.string.edit_usrname);
		RequestParams params = new RequestParams();
		params.put("Name", username);
		// The user id comes from SPUtils and falls back to an empty string when none is stored.
		params.put("UserID", spUtils.getString("UserId", ""));
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				dismissDialog();
				String str = new String(bytes);
				try {
					JSONObject obj = new JSONObject(str);
					// Only exactly 1 counts as success; a missing statusCode reads as 0 and leaves
					// the screen open.
					boolean ok = obj.optInt("statusCode") == 1;
					Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
					if (ok) {
						// The stored nickname is updated only after the server confirms, so local
						// state never runs ahead of the server.
						spUtils.putVal("member_nick_name", username);
						setResult(RESULT_OK);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				dismissDialog();
				Utils.showCenterToast(context, "请检查您的网络", Toast.LENGTH_SHORT);
			}
		});

	}
}
