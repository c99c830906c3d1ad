/*
 * Shows the customer-service screen with its title set. A tap on its call control hands a fixed
 * number string to Utils.callPhone, and the back control closes the screen.
 */
package cn.garnemex.lss.aty.usr;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.Utils;

public class ServiceActivity extends AppCompatActivity {

    private TextView tvTitle;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_service);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
    }

    private void initData() {
        context = this;
        tvTitle.setText("客服中心");
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    public void call(View v) {
        // The number is a literal in code, so changing it means editing this line.
        Utils.callPhone(context, "4001234567");
    }

}
