/*
 * Displays the push messages collected so far in a static field of PushDemoReceiver, or a
 * placeholder when there are none.
 */
package cn.garnemex.lss.aty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.receiver.PushDemoReceiver;

/**
 * Shows the push payloads PushDemoReceiver has collected, one per line.
 */
public class MessageActivity extends AppCompatActivity {

    private TextView tvTitle, tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_message);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvTitle.setText("消息");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume, so messages that arrived while the screen was hidden appear when it
        // returns. The text is a snapshot and does not change while the screen is visible.
        String data = PushDemoReceiver.payloadData.toString();
        // An empty string means nothing has been received yet.
        tvContent.setText(data.length() == 0 ? "暂无消息" : data);
    }

    public void onBackButtonClick(View v) {
        finish();
    }
}
