/*
 * Lets the user edit their postal address: province, city and county come from a picker screen,
 * and street and detail are typed in. On start it loads the area list cached in SPUtils, or
 * downloads it when the cache is empty. It shows the saved address from SPUtils, first fetching
 * the user record when no UserId is stored. The save button is enabled only while the area, street
 * and detail are all non-empty. commit splits the area text and posts the parts with the typed
 * fields through requestSave. A server reply with statusCode 1 writes the values back to SPUtils
 * and closes the screen with RESULT_OK.
 */
package cn.garnemex.lss.aty.usr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class ModifyAddressActivity extends AppCompatActivity implements TextWatcher {

    private TextView tvTitle;
    private TextView tvAdr;
    private EditText etDet;
    private EditText etStr;
    private Button btnSave;
    private Context context;
    private SPUtils spUtils;
    /**
     * Area list as a JSON string, read from the SPUtils cache or taken from the download's "data"
     * field; showArea does nothing while it is empty.
     */
    private String areaJson;

    private ACProgressFlower dialog;

    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static final int ADDRESS_REQUEST = 10010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_address);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvAdr = (TextView) findViewById(R.id.tv_adr);
        etDet = (EditText) findViewById(R.id.et_det);
        etStr = (EditText) findViewById(R.id.et_street);
        btnSave = (Button) findViewById(R.id.btn_save);
    }

    private void initData() {
        context = this;
        spUtils = SPUtils.getInstance(this);
        tvTitle.setText("地址设置");
        // When the cache already holds the list, no request is made and the picker opens only when
        // the user taps the area row.
        areaJson = spUtils.getAreaArr();
        if (TextUtils.isEmpty(areaJson)) {
            getAreas();
        }
        etStr.addTextChangedListener(this);
        etDet.addTextChangedListener(this);
        String UserID = spUtils.getString("UserId", "");
        // Without a stored UserId the saved address is not known yet, so getUsrInfo loads the user
        // record first and calls fillData when it arrives.
        if (TextUtils.isEmpty(UserID)) {
            getUsrInfo();
        } else {
            fillData();
        }
    }

    /**
     * Builds the area line by appending province, city and county, each followed by a space, so
     * saved values give "P C X " with a trailing space. Street and detail go in as hints, not
     * text, so those fields stay empty and saving stays disabled until the user types both.
     */
    private void fillData() {
        spUtils = SPUtils.getInstance(this);
        String province = spUtils.getString("Provice", "");
        if (!TextUtils.isEmpty(province)) {
            tvAdr.setText(province + " ");
        }
        String city = spUtils.getString("City", "");
        if (!TextUtils.isEmpty(city)) {
            tvAdr.append(city + " ");
        }
        String county = spUtils.getString("County", "");
        if (!TextUtils.isEmpty(county)) {
            tvAdr.append(county + " ");
        }
        String street = spUtils.getString("Street", "");
        if (!TextUtils.isEmpty(street)) {
            etStr.setHint(street);
        }
        String det = spUtils.getString("Address", "");
        if (!TextUtils.isEmpty(det)) {
            etDet.setHint(det);
        }
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    private void showDialog() {
        Utils.hiddenSoftBorad(this);
        // Builds a new spinner only when none is showing, so overlapping requests share one
        // spinner; it cannot be cancelled by the user.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ACProgressFlower.Builder(this).build();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void dismissDialog() {
        // Clears the field so the next showDialog builds a fresh spinner.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    private void getAreas() {
        showDialog();
        String url = "http://www.areas-api.example/api-ydz_areas.html";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissDialog();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    // The area service reports success with errcode 0, unlike the other endpoints
                    // here, which use statusCode 1.
                    boolean isSuccess = obj.optInt("errcode") == 0;
                    if (isSuccess) {
                        areaJson = obj.optString("data");
                        spUtils.putAreaArr(areaJson);
                        // Opens the picker as soon as the list arrives, so a first visit goes
                        // straight to choosing an area.
                        showArea(tvAdr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissDialog();
                Utils.showToast(context, "网络开小差啦~再试一次吧", Toast.LENGTH_SHORT);
            }
        });
    }

    public void showArea(View v) {
        // The picker needs the area list, so the tap is ignored until a list is loaded.
        if (!TextUtils.isEmpty(areaJson)) {
            Utils.hiddenSoftBorad(context);
            Intent intent = new Intent(this, ChooseAddressActivity.class);
            intent.putExtra("json", areaJson);
            startActivityForResult(intent, ADDRESS_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADDRESS_REQUEST && resultCode == RESULT_OK) {
            // The picker returns the chosen area under "texts", and it replaces the whole line.
            // commit later splits this line on spaces, so the parts are expected to be separated
            // by single spaces.
            Bundle extras = data.getExtras();
            String text = extras.getString("texts");
            tvAdr.setText(text);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Text values are URL-encoded before they go into the params, but userid is sent as stored.
     * The server's message is shown as a toast whether or not the save succeeded.
     */
    private void requestSave(final String provice,
                             final String city, final String county, final String street, final String address) {
        showDialog();
        String url = getString(R.string.modify_adr);
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        params.put("provice", URLEncoder.encode(provice));
        params.put("city", URLEncoder.encode(city));
        params.put("county", URLEncoder.encode(county));
        params.put("street", URLEncoder.encode(street));
        params.put("address", URLEncoder.encode(address));
        params.put("userid", spUtils.getString("UserId", ""));
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissDialog();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    boolean isSuccess = obj.optInt("statusCode") == 1;
                    Utils.showToast(context, obj.optString("message"), Toast.LENGTH_SHORT);
                    if (isSuccess) {
                        // Stores each value under the key that fillData reads, so the next visit
                        // shows the new address.
                        spUtils.putVal("Provice", provice);
                        spUtils.putVal("City", city);
                        spUtils.putVal("County", county);
                        spUtils.putVal("Street", street);
                        spUtils.putVal("Address", address);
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String area = tvAdr.getText().toString();
        String str = etStr.getText().toString();
        String det = etDet.getText().toString();
        // The two checks are exact opposites, so every edit sets the button either to disabled
        // with the grey background or to enabled with the yellow one. Only edits to the street and
        // detail fields call this method, because those are the only fields it was registered on.
        if (TextUtils.isEmpty(area) || TextUtils.isEmpty(str) || TextUtils.isEmpty(det)) {
            btnSave.setBackgroundResource(R.drawable.rect_lg2dg_sel2);
            btnSave.setEnabled(false);
        }
        if (!TextUtils.isEmpty(area) && !TextUtils.isEmpty(str) && !TextUtils.isEmpty(det)) {
            btnSave.setBackgroundResource(R.drawable.sel_yellow);
            btnSave.setEnabled(true);
        }
    }

    /**
     * 获取用户信息
     */
    @SuppressWarnings("ALL")
    private void getUsrInfo() {
        showDialog();
        String url = getString(R.string.get_usr_info);
        RequestParams params = new RequestParams();
        params.put("userid", spUtils.getString("UserId", ""));
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissDialog();
                String str = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(str);
                    boolean isSuccess = obj.optInt("statusCode") == 1;
                    if (isSuccess) {
                        // Only the first record of the data array is used. It is cached whole
                        // under "data", and its UserID is stored as "UserId", the key initData and
                        // the save request read.
                        JSONObject data = obj.optJSONArray("data").optJSONObject(0);
                        spUtils.putData("data", data.toString());
                        spUtils.putVal("UserId", data.optString("UserID"));
                        fillData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed fetch only hides the spinner, leaving the area line and hints blank.
                dismissDialog();
            }
        });
    }

    public void commit(View v) {
        // padded so that an area without a county (or city) sends it empty
        String[] texts = (tvAdr.getText().toString() + "  ").split(" ", -1);
        String str = etStr.getText().toString();
        String det = etDet.getText().toString();
        requestSave(texts[0], texts[1], texts[2], str, det);
    }

}
