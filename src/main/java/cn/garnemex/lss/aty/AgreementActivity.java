/*
 * Shows the agreement screen with a back button, and puts the app name in front of the agreement
 * text that the layout provides.
 */
package cn.garnemex.lss.aty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

/**
 * The user agreement, as fixed text.
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_agreement);
        ((TextView) findViewById(R.id.tv_title)).setText("用户协议");
        TextView agreement = (TextView) findViewById(R.id.tv_agreement);
        // Reads the text the layout inflated and prepends the app name, so the name comes from the
        // string resource.
        agreement.setText(getString(R.string.app_name) + agreement.getText());
    }

    /**
     * Takes a View, as a layout onClick handler must, and only closes the screen.
     */
    public void onBackButtonClick(View v) {
        finish();
    }
}
