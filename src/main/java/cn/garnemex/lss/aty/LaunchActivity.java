/*
 * Initializes the push manager with the application context, shows the app's version name fading
 * from half to full opacity over one second, and when that animation ends opens MapActivity and
 * finishes itself so back does not return here.
 */
package cn.garnemex.lss.aty;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import cn.garnemex.lss.custom.R;

import com.igexin.sdk.PushManager;

public class LaunchActivity extends AppCompatActivity implements Animation.AnimationListener {

    private TextView tvVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_launch);

        PushManager.getInstance().initialize(this.getApplicationContext());

        initViews();
        initData();
    }




    private void initViews() {
        tvVersionCode = (TextView) findViewById(R.id.tv_version);
    }

    private void initData() {

        // If reading the package info throws, the catch only logs it, the animation never starts,
        // and onAnimationEnd, the only path to MapActivity here, is not called.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            tvVersionCode.setText("v " + version);
            AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
            aa.setDuration(1000);
            aa.setAnimationListener(this);
            tvVersionCode.startAnimation(aa);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Finishing after starting the next screen removes this launch screen from the back stack.
        startActivity(new Intent(this, MapActivity.class));
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
