/*
 * Tests the app's start-up on Robolectric, with native graphics so that views can be drawn to a
 * bitmap. The first two tests build SplashActivity. One leaves the preferences empty and steps
 * through the guide pager. The other stores is_first=false first and lets the looper run until the
 * home screen starts. The third test builds MapActivity, saves a PNG of its window, and taps each
 * listed button in turn, checking which activity class each one starts.
 */
package cn.garnemex.lss.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.custom.R;

/** The start: splash (guide pages on the first run, fade-in later) -> home -> each entry. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsGuidePagesAndLastPageOpensHome() {
        // The preferences are left untouched here, so SplashActivity takes the first-run branch
        // and shows three guide pages, each with its own dot in R.id.points.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) splash.findViewById(R.id.points)).getChildCount());
        // Index 2 is the third and last page, because pager indices start at 0.
        pager.setCurrentItem(2);
        idle();
        ViewGroup pages = pager;
        View last = null;
        // The loop keeps the last child that has a click listener, and only the final guide page
        // is expected to have one. If no child had a listener, last would stay null and
        // performClick would throw.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).hasOnClickListeners()) {
                last = pages.getChildAt(i);
            }
        }
        last.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not return it again.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunFadesInThenOpensHome() {
        // commit() writes before the splash is built, so the activity's onCreate already reads
        // is_first as false and hides the guide.
        RuntimeEnvironment.getApplication().getSharedPreferences("garnemex_lss.pref", Context.MODE_PRIVATE)
                .edit().putBoolean("is_first", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.guide).getVisibility());
        // The test advances the main looper's clock by two seconds so that the delayed move to the
        // home screen can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Also the README's start: prints what the home screen shows and saves a screenshot. */
    @Test
    public void eachHomeEntryOpensItsScreen() throws Exception {
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        View decor = home.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this step depends on setup() having
        // laid out the decor view.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The shots.dir system property can redirect the screenshot. By default it goes to
        // target/shots, relative to the working directory.
        File dir = new File(System.getProperty("shots.dir", "target/shots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.btn_task, R.id.btn_record, R.id.btn_task_pager, R.id.btn_huodong,
                R.id.btn_coupon, R.id.btn_message, R.id.btn_help, R.id.btn_service, R.id.btn_choose_city,
                R.id.btn_project, R.id.btn_login, R.id.btn_edit_name, R.id.btn_modify_phone,
                R.id.btn_modify_address, R.id.btn_common_address};
        String[] screens = {"TaskActivity", "RecordActivity", "TaskPagerActivity", "HuodongActivity",
                "CouponActivity", "MessageActivity", "HelpActivity", "ServiceActivity", "ChooseCityActivity",
                "ProjectActivity", "LoginActivity", "EditUserNameActivity", "ModifyPhoneActivity",
                "ModifyAddressActivity", "CommonAddressActivity"};
        // ids and screens are parallel arrays of 15 entries each. Button i is expected to start
        // the activity at screens[i].
        for (int i = 0; i < ids.length; i++) {
            Button button = (Button) home.findViewById(ids[i]);
            shown.append(button.getText()).append('\n');
            button.performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            // Matching on "." plus the simple name stops a class whose name merely ends with the
            // same letters, such as XTaskActivity for TaskActivity, from passing.
            assertTrue(next.getComponent().getClassName().endsWith("." + screens[i]));
        }
        System.out.println("Home screen shows:\n" + shown + "screenshot: " + new File(dir, "home.png").getAbsolutePath());
    }
}
