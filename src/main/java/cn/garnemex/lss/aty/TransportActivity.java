/*
 * Lets the user pick a floor count for carrying with minus and plus buttons, writing the count
 * into an editable field. Each change also shows a price of 10 per floor. count parses the field
 * each time, so typed values are picked up. The minus button refuses to go below one.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import cn.garnemex.lss.utils.Utils;

public class TransportActivity extends AppCompatActivity {

    private TextView tvTitle;
    private EditText etPurchaseCount;
    private TextView tvAmount;
    private Context context;
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_transport);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etPurchaseCount = (EditText) findViewById(R.id.purchase_count);
        tvAmount = (TextView) findViewById(R.id.tv_amount);
    }

    private void initData() {
        tvTitle.setText("运输/人工搬运");
        context = this;
        spUtils = SPUtils.getInstance(this);
    }

    public void minusCount(View v) {
        int count = count();
        // A count of 1, or an unparseable field read as 0, stops with a toast instead of
        // decrementing; otherwise, for example, 3 becomes 2 and the price reads "￥20".
        if (count <= 1) {
            Utils.showToast(this, "至少搬运一层哦~", Toast.LENGTH_SHORT);
        } else {
            int newValue = --count;
            etPurchaseCount.setText(String.valueOf(newValue));
            tvAmount.setText("￥" + 10 * newValue);
        }
    }

    public void addCount(View v) {
        int count = count();
        // There is no upper limit; a cleared field (0) becomes 1 and the price reads "￥10".
        int newValue = ++count;
        etPurchaseCount.setText(String.valueOf(newValue));
        tvAmount.setText("￥" + 10 * newValue);
    }

    /** The typed count; a cleared field counts as 0. */
    private int count() {
        try {
            // Text that is not a plain integer or is outside the int range also falls through to
            // 0.
            return Integer.parseInt(etPurchaseCount.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void onBackButtonClick(View v) {
        finish();
    }

}
