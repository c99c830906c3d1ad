/*
 * Shows the project-order screen with a fixed title. It has a back handler that finishes the
 * activity and a call handler that dials a fixed service number through Utils.callPhone.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.Utils;

public class ProjectActivity extends AppCompatActivity {

    private Context context;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_project);
        initViews();
        initData();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
    }

    private void initData() {
        // context is kept so call can pass it to Utils.callPhone.
        context = this;
        tvTitle.setText("工程单");
    }

    public void onBackButtonClick(View view) {
        finish();
    }

    public void call(View view) {
        Utils.callPhone(context, "4000000000");
    }
}
