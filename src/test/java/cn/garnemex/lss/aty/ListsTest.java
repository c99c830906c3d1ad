/*
 * Robolectric tests for the list and info screens. Each screen is reached by clicking its button
 * on MapActivity and building the screen from the intent that click started. The tests check that
 * the lists load AppServer's three rows and reload when pulled, that a failed request shows the
 * server's message as a toast, that push broadcasts become a notification and message text, and
 * that help, dial and city-list behaviour works. AppServer.failNext makes one named request fail.
 */
package cn.garnemex.lss.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.aty.usr.ServiceActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.receiver.PushDemoReceiver;
import stub.server.AppServer;

/** Lists (activities, coupons, push messages) and the info screens, each opened from home. */
public class ListsTest extends AppTestBase {

    /**
     * The screen class decides which activity is built, and the started intent only supplies its
     * extras.
     */
    private static Activity openFromHome(int button, Class<? extends Activity> screen) {
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        home.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * The search finds views whose text contains the string and clicks the first one found. If
     * nothing matches, get(0) throws and the test fails.
     */
    private static void clickText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Opens the list, checks the first row shows the server's data, pulls down and waits for the reload. */
    private static void listsAndReloads(int button, Class<? extends Activity> screen, int titleId, String first) {
        Activity a = openFromHome(button, screen);
        ListView list = (ListView) a.findViewById(R.id.lv_data);
        // The list is filled by an asynchronous server answer, so the test waits until an adapter
        // is set and a row is laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(first, ((TextView) list.getChildAt(0).findViewById(titleId)).getText().toString());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout);
        assertFalse(swipe.isRefreshing());
        long t = SystemClock.uptimeMillis();
        // A drag from y 20 down to 360 in 60-pixel MOVE steps, with all events sharing time t. It
        // is meant to pull far enough to trigger a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 360; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 360, 0));
        // The spinner must already be running right after the finger lifts, before any answer
        // arrives.
        assertTrue(swipe.isRefreshing());
        // only the reload's answer stops the spinner
        waitFor(() -> !swipe.isRefreshing());
        // The reload brings back the same three rows.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void activitiesListServerDataAndReloadOnPull() {
        listsAndReloads(R.id.btn_huodong, HuodongActivity.class, R.id.tv_huodong_title, "新用户首单立减");
    }

    @Test
    public void couponsListServerDataAndReloadOnPull() {
        listsAndReloads(R.id.btn_coupon, CouponActivity.class, R.id.tv_huodong_title, "满1000减50");
    }

    @Test
    public void serverErrorMessageIsShownAsToast() {
        // The next get_activity request fails with this message. The test expects the toast to
        // show the message and the list to have no adapter.
        AppServer.failNext("get_activity", "活动维护中");
        Activity a = openFromHome(R.id.btn_huodong, HuodongActivity.class);
        waitFor(() -> "活动维护中".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ((ListView) a.findViewById(R.id.lv_data)).getAdapter());
        AppServer.failNext("getposts", "优惠券暂不可用");
        a = openFromHome(R.id.btn_coupon, CouponActivity.class);
        waitFor(() -> "优惠券暂不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ((ListView) a.findViewById(R.id.lv_data)).getAdapter());
    }

    private static void push(byte[] payload) {
        // The intent is built as the push receiver expects, with an action code and task and
        // message ids as extras.
        Intent push = new Intent("com.igexin.sdk.action.PUSH_MESSAGE").putExtra("action", 10001)
                .putExtra("taskid", "t").putExtra("messageid", "m");
        // A null payload leaves the extra out entirely, which pushWithoutPayloadPostsNothing
        // relies on.
        if (payload != null) {
            push.putExtra("payload", payload);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Idling runs the receiver for the broadcast.
        idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushPostsNotificationThatOpensMessageList() throws Exception {
        push("门已到货，师傅明天上门".getBytes("UTF-8"));
        push("订单已完成".getBytes("UTF-8"));
        // The test expects notification id 1 to hold the text of the later of the two pushes.
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("订单已完成", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        Activity messages = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        // The test checks containment because PushDemoReceiver.payloadData is static and can hold
        // pushes from earlier tests. The expected text is each payload followed by a newline, in
        // arrival order.
        assertTrue(text(messages, R.id.tv_content).contains("门已到货，师傅明天上门\n订单已完成\n"));
        // the home screen's entry lists them too
        assertTrue(text(openFromHome(R.id.btn_message, MessageActivity.class), R.id.tv_content).contains("订单已完成"));
    }

    @Test
    public void pushWithoutPayloadPostsNothing() {
        // The static payload text is compared before and after, not with empty, for the same
        // reason.
        String before = PushDemoReceiver.payloadData.toString();
        push(null);
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(before, PushDemoReceiver.payloadData.toString());
    }

    @Test
    public void helpLoadsItsPage() throws Exception {
        Activity help = openFromHome(R.id.btn_help, HelpActivity.class);
        assertEquals("file:///android_asset/help_center.html",
                shadowOf((WebView) help.findViewById(R.id.wv)).getLastLoadedUrl());
        // Opening the asset throws if help_center.html is missing, so the loaded URL is backed by
        // a real file.
        help.getAssets().open("help_center.html").close();
    }

    @Test
    public void serviceAndProjectCallsOpenDiallerWithTheirNumbers() {
        Activity service = openFromHome(R.id.btn_service, ServiceActivity.class);
        // The button is found by its label, then the started intent is checked for ACTION_DIAL and
        // the number.
        clickText(service, "拨打客服电话");
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4001234567"), dial.getData());
        Activity project = openFromHome(R.id.btn_project, ProjectActivity.class);
        clickText(project, "电话咨询工程单");
        dial = shadowOf(project).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4000000000"), dial.getData());
    }

    @Test
    public void cityTapClosesCityList() {
        Activity cities = openFromHome(R.id.btn_choose_city, ChooseCityActivity.class);
        assertFalse(cities.isFinishing());
        // Tapping a city is expected to finish the city list.
        clickText(cities, "昆明");
        assertTrue(cities.isFinishing());
    }
}
