/*
 * Address management screen that shows three address rows in llAddr. Tapping a row records its
 * index in the container's tag and opens InputOrChooseLocationActivity with request code 10010.
 * When that screen returns RESULT_OK, the result's "title" and "snippet" fill the tapped row's two
 * text views. requestData sends the user id and a PoiItem's title, snippet and coordinates as a
 * GET request, and shows the progress dialog until either callback dismisses it.
 */
package cn.garnemex.lss.aty.usr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressFlower;

import cn.garnemex.lss.aty.InputOrChooseLocationActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

import com.amap.api.services.core.PoiItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/*
	常用地址
 */
public class CommonAddressActivity extends AppCompatActivity {

	private TextView tvTitle;
	private LinearLayout llAddr;
	private Context context;
	private SPUtils spUtils;
	private ACProgressFlower dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_manage_addr);
		initViews();
		initData();
	}

	private void initViews() {

		llAddr = (LinearLayout) findViewById(R.id.ll_addr);
		tvTitle = (TextView) findViewById(R.id.tv_title);
	}

	private void initData() {

		context = this;
		spUtils = SPUtils.getInstance(context);
		tvTitle.setText("地址管理");

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 1 dp top margin separates the stacked rows.
		params.topMargin = Utils.dp2px(context, 1);
		for (int i = 0; i < 3; i++) {
			View itemView = View.inflate(context, R.layout.item_cangku_addr, null);
			// onActivityResult passes this index to getChildAt, so it relies on these rows being
			// the container's only children, in the order they were added.
			itemView.setTag(i);
			llAddr.addView(itemView, params);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only one pick can be in flight at a time, so the shared container tag is
					// enough to remember which row started it.
					llAddr.setTag(v.getTag());
					Intent intent = new Intent(context, InputOrChooseLocationActivity.class);
					startActivityForResult(intent, 10010);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled results leave every row untouched.
		if (requestCode == 10010 && resultCode == RESULT_OK) {
			//choose location is ok
			int position = (int) llAddr.getTag();
			View childView = llAddr.getChildAt(position);
			TextView tvTitle = (TextView) childView.findViewById(R.id.tv_title);
			TextView tvSub = (TextView) childView.findViewById(R.id.tv_sub);
			tvTitle.setText(data.getExtras().getString("title"));
			tvSub.setText(data.getExtras().getString("snippet"));
		}
		// The base class is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackButtonClick(View v) {
		finish();
	}

	/**
	 * Builds a new dialog only when none is showing, so repeated calls never stack dialogs.
	 */
	private void showMyDialog() {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ACProgressFlower.Builder(this).build();
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void dismissMyDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
			// Clearing the reference means the field is non-null only while a dialog is on screen.
			dialog = null;
		}
	}

	private void requestData(PoiItem item) {
		showMyDialog();
		String url = "";
		RequestParams params = new RequestParams();
		params.put("UserID", spUtils.getString("UserId", ""));
		params.put("title", item.getTitle());
		params.put("snippet", item.getSnippet());
		// Latitude and longitude come from the PoiItem's LatLonPoint and are sent as separate
		// parameters.
		params.put("lat", item.getLatLonPoint().getLatitude());
		params.put("lon", item.getLatLonPoint().getLongitude());

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				dismissMyDialog();
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				dismissMyDialog();
			}
		});

	}
}
