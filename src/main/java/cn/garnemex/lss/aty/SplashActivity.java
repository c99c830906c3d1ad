/*
 * At launch, reads the "is_first" flag from private preferences and shows either a guide pager or
 * a fade-in logo; both paths end by opening MapActivity and finishing this activity. On a first
 * launch the pager shows one image per entry in imgResources, and only a tap on the last image
 * clears the flag. Later launches fade the icon in and move on when the animation ends.
 * PushManager is initialized with the application context before either path runs.
 */
package cn.garnemex.lss.aty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.garnemex.lss.custom.R;

import com.igexin.sdk.PushManager;

public class SplashActivity extends AppCompatActivity implements Animation.AnimationListener,
        ViewPager.OnPageChangeListener {

    private ImageView icon;
    private ViewPager mViewPager;
    private View mGuide;
    private LinearLayout mPoints;
    private SharedPreferences sp;

    /**
     * Guide images in page order; the last one is the page whose tap ends the guide.
     */
    private int[] imgResources = new int[]{R.drawable.in_1, R.drawable.in_2, R.drawable.in_3};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        PushManager.getInstance().initialize(getApplicationContext());

        /** 初始化组件 **/
        icon = (ImageView) findViewById(R.id.imageview);
        mPoints = (LinearLayout) findViewById(R.id.points);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mGuide = findViewById(R.id.guide);
        sp = getSharedPreferences("garnemex_lss.pref", Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install or cleared app data shows the guide.
        boolean isFirst = sp.getBoolean("is_first", true);


        /** 首次启动显示引导页，否则显示渐变动画 **/
        if(isFirst){
            icon.setVisibility(View.GONE);
            ImageView[] imgs = new ImageView[imgResources.length];
            for (int i = 0; i < imgResources.length; i++) {
                ImageView img = new ImageView(this);
                img.setImageResource(imgResources[i]);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgs[i] = img;
                // Only the last page gets a click listener, so taps on earlier pages do nothing.
                if (i == imgResources.length - 1) {
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is written synchronously with commit before moving on, so
                            // the next launch takes the fade path even if the process ends right
                            // after.
                            sp.edit().putBoolean("is_first", false).commit();
                            startActivity(new Intent(SplashActivity.this, MapActivity.class));
                            finish();
                        }
                    });
                }
            }
            mViewPager.setAdapter(new MyLaunchPagerAdapter(imgs));
            mViewPager.addOnPageChangeListener(this);
        }else{
            mGuide.setVisibility(View.GONE);
            // Fades the icon from fully transparent to opaque over 1000 ms, after which
            // onAnimationEnd opens MapActivity.
            AlphaAnimation aa = new AlphaAnimation(0, 1.0F);
            aa.setDuration(1000);
            aa.setAnimationListener(this);
            icon.startAnimation(aa);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Reached only on the non-first path, since that is the only place this listener is attached
     * to an animation.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        startActivity(new Intent(this, MapActivity.class));
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Sets every indicator in mPoints to the unfocused image, then marks the child at the selected
     * position. mPoints must hold an ImageView child for every page index.
     */
    @Override
    public void onPageSelected(int position) {
        /**标记显示**/
        for (int i = 0; i < mPoints.getChildCount(); i++) {
            ((ImageView) mPoints.getChildAt(i)).setImageResource(R.drawable.page_unfocus);
        }
        ((ImageView) mPoints.getChildAt(position)).setImageResource(R.drawable.page_focus);
    }


}
