/*
 * Robolectric tests of the task list (TaskPagerActivity) and the order detail. Each test registers
 * a user with AppServer and stores the login JSON under "data" through SPUtils. It publishes
 * orders by posting save_task directly and then forces their state on the server. openTasks opens
 * the list from MapActivity and waits until all five tab pages show the expected order numbers.
 * Row, button and dialog helpers then drive actions, and AppServer.order is checked for the
 * resulting OrderStatus. The tests expect states 0, 1, 5, 2 and 7 in tabs 0 to 4, and state 4
 * (cancelled) in no tab.
 */
package cn.garnemex.lss.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.SPUtils;
import stub.server.AppServer;

/** My tasks (TaskPagerActivity, TaskFragment, TaskAdapter) and the order detail. */
public class OrdersTest extends AppTestBase {

    /**
     * Set by login and sent by publish as the userid field, so login must come first.
     */
    private String uid;

    /** A user, logged in as LoginActivity stores it. */
    private void login(String mobile) throws Exception {
        uid = AppServer.addUser(mobile, "123456");
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).putData("data", new JSONObject()
                .put("UserId", uid).put("Mobile", mobile).put("member_nick_name", "u").toString());
    }

    /** Publishes a task as TaskActivity posts it (950 after a 50 coupon); answers the order number. */
    private String publish(int state) throws Exception {
        // The detail test expects these sub-item fields (count, door, floor, fill, removal and
        // wall-opening prices) back in its door text.
        JSONObject sub = new JSONObject().put("TaskItem", "单开木门").put("TaskNum", "2").put("DoorPrice", 140)
                .put("floor", 3).put("floorPrice", 10).put("Fill", "灌浆").put("FillPrice", 30)
                .put("ChaiJiu", true).put("ChaiJiuPrice", 20).put("ChaiQiang", true).put("ChaiQiangPrice", 80)
                .put("ChaiQiangLength", "50cm以内");
        // The pay tests expect amount 1000.0, discount 50 and net 950.00 from the InstallPrice of
        // 950 and couponPrice of 50 here.
        JSONObject task = new JSONObject().put("doors", new JSONArray().put(new JSONObject()
                        .put("TaskItem", "木门").put("List", new JSONArray().put(sub)).put("DoorPrice", 560)))
                .put("InstallPrice", 950).put("couponPrice", 50).put("end", "昆明市五华区").put("addr", "翠湖路1号")
                .put("mobile", "13900091111").put("InstallName", "张三").put("time", "2030-01-02 09:00")
                .put("remark", "").put("coupon_id", 9).put("transport", "1").put("start", "官渡区")
                .put("trasport_fee", "50");
        // The URL comes from the app's own save_task string resource, so the order reaches the
        // same server the app queries.
        String url = RuntimeEnvironment.getApplication().getString(R.string.save_task);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is form-encoded: the task JSON is URL-encoded under json, and the user id
            // is appended as is.
            out.write(("json=" + URLEncoder.encode(task.toString(), "UTF-8") + "&userid=" + uid).getBytes("UTF-8"));
        }
        // The server answers the new order number in statusCode, and the order is then forced to
        // the requested state.
        String no = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("statusCode");
        AppServer.setOrderState(no, state);
        return no;
    }

    /** Opens my tasks from the home screen; waits until each tab shows what it should (rows(page)). */
    private ActivityController<TaskPagerActivity> openTasks(String... shows) {
        // shows needs five entries, one per tab in order; fewer would throw inside the loop.
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        home.findViewById(R.id.btn_task_pager).performClick();
        ActivityController<TaskPagerActivity> c = Robolectric.buildActivity(TaskPagerActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        for (int i = 0; i < 5; i++) {
            // Page i is taken as child i of the ViewPager, which assumes all five pages exist as
            // children. page and want are per-round locals so that the lambda can capture them.
            View page = page(c.get(), i);
            String want = shows[i];
            waitFor(() -> rows(page).equals(want));
        }
        return c;
    }

    private static View page(Activity a, int tab) {
        return ((ViewGroup) a.findViewById(R.id.container)).getChildAt(tab);
    }

    /** The order numbers a page lists, or "none" while it shows its notice. */
    private static String rows(View page) {
        // A visible notice with a hidden list reads as "none". A notice showing beside a list
        // reads as "?", which matches no expected value, so waitFor keeps polling.
        if (page.findViewById(R.id.ll_alert).getVisibility() == View.VISIBLE) {
            return page.findViewById(R.id.lv_data).getVisibility() == View.GONE ? "none" : "?";
        }
        ListView lv = (ListView) page.findViewById(R.id.lv_data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Visible rows are joined by commas with the label prefix stripped, so two orders
            // listed newer first read as "B,A".
            sb.append(sb.length() > 0 ? "," : "").append(text(lv.getChildAt(i), R.id.tv_order_no).replace("订单编号：", ""));
        }
        return sb.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int tab, int row) {
        // getChildAt counts laid-out rows, not adapter positions.
        return ((ListView) page(a, tab).findViewById(R.id.lv_data)).getChildAt(row);
    }

    /** The row's visible action buttons. */
    private static String buttons(View row) {
        StringBuilder sb = new StringBuilder();
        // Pay, cancel and delete are checked in that order, giving each one's label when visible
        // or "-" when not. "-" then the cancel label then "-" means only cancel is shown.
        for (int id : new int[] {R.id.btn_order_pay, R.id.btn_order_cancel, R.id.btn_order_del}) {
            sb.append(row.findViewById(id).getVisibility() == View.VISIBLE ? text(row, id) : "-");
        }
        return sb.toString();
    }

    /**
     * Clicks the button on the latest AlertDialog, idles so its handler runs, and returns the
     * dialog so its message can be checked.
     */
    private static AlertDialog answer(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle();
        return d;
    }

    private static void act(Activity a, int tab, int row, int button, String ask) {
        row(a, tab, row).findViewById(button).performClick();
        assertEquals(ask, shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
    }

    @Test
    public void eachTabListsJustItsStatesOrders() throws Exception {
        login("13900090001");
        // One order per tab for tabs 0 to 3. The state-4 order appears in no tab, which leaves the
        // last tab "none".
        String[] nos = {publish(0), publish(1), publish(5), publish(2)};
        publish(4);
        TaskPagerActivity a = openTasks(nos[0], nos[1], nos[2], nos[3], "none").get();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);
        ViewPager vp = (ViewPager) a.findViewById(R.id.container);
        String[] titles = {"待支付", "待抢单", "待安装", "待确认", "已结算"};
        // Unpaid orders offer pay and cancel, state 1 offers only cancel, and states 5 and 2 offer
        // nothing. Tab 4 is empty and is skipped below.
        String[] actions = {"去支付取消订单-", "-取消订单-", "---", "---"};
        // Walking from the last tab back to the first makes each click a real change away from the
        // starting tab 0.
        for (int i = 4; i >= 0; i--) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            tabs.getChildAt(i).performClick();
            assertEquals(i, vp.getCurrentItem());
            if (i < 4) {
                assertEquals(actions[i], buttons(row(a, i, 0)));
            }
        }
    }

    @Test
    public void cancelAsksThenMovesOrderToCancelled() throws Exception {
        login("13900090002");
        String no = publish(0);
        TaskPagerActivity a = openTasks(no, "none", "none", "none", "none").get();
        row(a, 0, 0).findViewById(R.id.btn_order_cancel).performClick();
        // Declining the dialog must leave the order unpaid on the server.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, AppServer.order(no).get("OrderStatus"));
        // an answer that is not JSON closes the progress dialog and leaves the order
        AppServer.garbleNext("order_cancel");
        // garbleNext makes the next order_cancel answer unreadable as JSON.
        act(a, 0, 0, R.id.btn_order_cancel, "您确定要取消这个订单么？");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, AppServer.order(no).get("OrderStatus"));
        act(a, 0, 0, R.id.btn_order_cancel, "您确定要取消这个订单么？");
        // The second confirmed cancel succeeds: the tab shows its notice and the server holds
        // state 4.
        waitFor(() -> rows(page(a, 0)).equals("none"));
        assertEquals(4, AppServer.order(no).get("OrderStatus"));
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
    }

    /** The server refuses an order that moved on; the next cancel acts on its own order. */
    @Test
    public void refusedCancelKeepsOrderAndNextCancelHitsItsOwnOrder() throws Exception {
        login("13900090007");
        String first = publish(1);
        String second = publish(1);
        // The later order is listed first, so row 0 is second and row 1 is first.
        TaskPagerActivity a = openTasks("none", second + "," + first, "none", "none", "none").get();
        // Moved on only on the server, after the list has loaded, so row 0 still offers cancel.
        AppServer.setOrderState(second, 5);
        act(a, 1, 0, R.id.btn_order_cancel, "您确定要取消这个订单么？");
        // The server refuses the cancel and its message shows as a toast.
        waitFor(() -> "订单当前状态不能这样操作".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, AppServer.order(second).get("OrderStatus"));
        // Cancelling row 1 must reach the first order. Both states are checked so that neither
        // order is changed by the wrong request.
        act(a, 1, 1, R.id.btn_order_cancel, "您确定要取消这个订单么？");
        waitFor(() -> rows(page(a, 1)).equals("none"));
        assertEquals(4, AppServer.order(first).get("OrderStatus"));
        assertEquals(5, AppServer.order(second).get("OrderStatus"));
    }

    @Test
    public void deleteRemovesSettledOrder() throws Exception {
        login("13900090003");
        String no = publish(7);
        TaskPagerActivity a = openTasks("none", "none", "none", "none", no).get();
        // A settled row shows only delete.
        assertEquals("--删除订单", buttons(row(a, 4, 0)));
        act(a, 4, 0, R.id.btn_order_del, "您确定要删除这个订单么？");
        waitFor(() -> rows(page(a, 4)).equals("none"));
        // After deletion the server no longer has the order.
        assertNull(AppServer.order(no));
    }

    @Test
    public void payOpensPayActivityWithOrdersAmounts() throws Exception {
        login("13900090004");
        String no = publish(0);
        TaskPagerActivity a = openTasks(no, "none", "none", "none", "none").get();
        row(a, 0, 0).findViewById(R.id.btn_order_pay).performClick();
        // The pay screen is opened for a result with the order number, the gross amount (950 + 50
        // = 1000.0) and the discount.
        Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(no, pay.getStringExtra("osn"));
        assertEquals("1000.0", pay.getStringExtra("amount"));
        assertEquals("50", pay.getStringExtra("discount"));
        // The pay screen shows the amount less the discount: 1000 - 50 = 950.00.
        assertEquals("￥950.00", text(Robolectric.buildActivity(PayActivity.class, pay).setup().get(), R.id.tv_discount));
        // paid: back on the list, the 待抢单 tab
        shadowOf(a).receiveResult(pay, Activity.RESULT_OK, new Intent());
        // A RESULT_OK result moves the pager to tab 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void rowOpensDetailWithDoorsAndConfirmSettles() throws Exception {
        login("13900090005");
        String no = publish(2);
        TaskPagerActivity a = openTasks("none", "none", "none", no, "none").get();
        row(a, 3, 0).performClick();
        OrderDetailActivity d = detail(shadowOf(a).getNextStartedActivityForResult().intent);
        assertEquals("订单编号：" + no, text(d, R.id.tv_no));
        // The group name is followed by one line per sub-item: the count, the per-door price, then
        // the wall-opening, fill, removal and floor fees, each ending in a separator, with a
        // newline closing the group.
        assertEquals("木门\n单开木门：2樘 ￥140/樘；打门洞费用(50cm以内) ￥80/樘；灌浆费用 ￥30/樘；拆旧费用 ￥20/樘；搬运到3楼 ￥10/樘；\n",
                text(d, R.id.tv_content));
        assertEquals("确认", text(d, R.id.btn_confirm));
        // an answer that is not JSON closes the progress dialog
        AppServer.garbleNext("confirm_order");
        // The first confirm gets an unreadable answer. The test waits only for the progress dialog
        // to close before confirming again.
        click(d, R.id.btn_confirm);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(d, R.id.btn_confirm);
        waitFor(() -> text(d, R.id.btn_confirm).equals("已结算"));
        // The successful confirm relabels the button and moves the server order to state 7.
        assertEquals(7, AppServer.order(no).get("OrderStatus"));
    }

    private static OrderDetailActivity detail(Intent i) {
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, i).setup().get();
        // The confirm button turning visible is what marks the detail as loaded.
        waitFor(() -> d.findViewById(R.id.btn_confirm).getVisibility() == View.VISIBLE);
        return d;
    }

    /** The detail's button follows the state: 0 pays, 5 (installing) only shows the state and the worker. */
    @Test
    public void detailButtonFollowsOrderState() throws Exception {
        login("13900090008");
        String unpaid = publish(0);
        String installing = publish(5);
        // The worker id set here is expected to show in the detail.
        AppServer.setWorker(installing, "JG0099");
        TaskPagerActivity a = openTasks(unpaid, "none", installing, "none", "none").get();
        row(a, 0, 0).performClick();
        OrderDetailActivity d = detail(shadowOf(a).getNextStartedActivityForResult().intent);
        assertEquals("官渡区", text(d, R.id.tv_transport_begin));
        // For an unpaid order, confirm opens the pay screen with the order's number and amount.
        click(d, R.id.btn_confirm);
        Intent pay = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(unpaid, pay.getStringExtra("osn"));
        assertEquals("1000.0", pay.getStringExtra("amount"));
        row(a, 2, 0).performClick();
        OrderDetailActivity d5 = detail(shadowOf(a).getNextStartedActivityForResult().intent);
        assertEquals("待安装", text(d5, R.id.btn_confirm));
        assertEquals("JG0099", text(d5, R.id.tv_workerid));
        // The queue is cleared first, so the null check covers only the click on the state-5
        // detail, which must start nothing and leave the state as it was.
        shadowOf(d5).clearNextStartedActivities();
        click(d5, R.id.btn_confirm);
        assertNull(shadowOf(d5).peekNextStartedActivity());
        assertEquals(5, AppServer.order(installing).get("OrderStatus"));
    }

    /** Recreated (e.g. turned), the task list finds its tabs' three fragments again. */
    @Test
    public void taskListKeepsItsTabsWhenRecreated() {
        ActivityController<TaskListActivity> c = Robolectric.buildActivity(TaskListActivity.class).setup();
        // The activity is rebuilt, and the test expects the first tab's label, three tabs and
        // three pages afterwards.
        c.recreate();
        TabLayout tabs = (TabLayout) c.get().findViewById(R.id.tab_layout);
        assertEquals("待抢单 3 3", tabs.getTabAt(0).getText() + " " + tabs.getChildCount() + " "
                + ((ViewGroup) c.get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void pullDownReloadsTheList() throws Exception {
        login("13900090006");
        ActivityController<TaskPagerActivity> c = openTasks("none", "none", "none", "none", "none");
        // Published after the empty lists have loaded, so only a reload can show it.
        String first = publish(1);
        // Robolectric can lay out first after the answers, leaving running the spinner the first
        // layout starts (a device lays out first); coming back to the screen reloads and stops it.
        c.pause().resume();
        View page = page(c.get(), 1);
        waitFor(() -> rows(page).equals(first));
        // The second order can only appear through the pull below.
        String no = publish(1);
        float dp = c.get().getResources().getDisplayMetrics().density;
        // Down at 10 px, then 40 dp, then up at 100 dp, scaled by density so the drag is the same
        // in dp on any screen. The events are 50 ms apart.
        float[] ys = {10, 40 * dp, 100 * dp};
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < 3; k++) {
            page.findViewById(R.id.swipeRefreshLayout).dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50, acts[k], 50, ys[k], 0));
        }
        // After the reload the newer order is listed first.
        waitFor(() -> rows(page).equals(no + "," + first));
    }
}
