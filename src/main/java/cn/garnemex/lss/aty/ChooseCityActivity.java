/*
 * Shows a city list titled "城市列表" with the current-city text set to gray; its only handlers close
 * the screen.
 */
package cn.garnemex.lss.aty;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

public class ChooseCityActivity extends AppCompatActivity {
    private TextView textView;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_cities);
        textView = (TextView) findViewById(R.id.textView_thisCity);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("城市列表");
        textView.setTextColor(Color.GRAY);
    }

    /**
     * Any view wired to this handler closes the screen without setting a result.
     */
    public void onClick(View view) {
        finish();
    }

    public void onBackButtonClick(View v) {
        finish();
    }
}
