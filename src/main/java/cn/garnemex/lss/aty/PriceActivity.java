/*
 * Shows a static price layout; its close handler finishes the activity, and SpecialDoorsActivity
 * is what opens it.
 */
package cn.garnemex.lss.aty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.garnemex.lss.custom.R;

public class PriceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_prices);
    }

    public void close(View v) {
        finish();
    }
}
