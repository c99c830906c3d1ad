/*
 * Robolectric payment tests. publish registers a user, writes the login JSON into the
 * garnemex_lss.pref preferences and posts save_task to get an order number. openFromTask opens
 * PayActivity for result from TaskActivity with that order, keeping the intent and controller in
 * fields. clickPay optionally picks WeChat and presses confirm. Alipay's answer is set through
 * PayTask.nextResult. WeChat's answer is played by building WXPayEntryActivity with an error code,
 * and taskAnswer hands PayActivity's result back to TaskActivity to see which screen it opens
 * next.
 */
package cn.garnemex.lss.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.custom.wxapi.WXPayEntryActivity;
import stub.server.AppServer;

/** Payment: PayActivity opened from an order; Alipay and WeChat pay answer it. */
public class PayTest extends AppTestBase {

    /**
     * Set by openFromTask and read by taskAnswer and the tests, so openFromTask must run first.
     */
    private TaskActivity task;
    private Intent payIntent;
    private ActivityController<PayActivity> payScreen;

    /** Signs a new user in and posts save_task as TaskActivity sends it: n single wooden doors. Answers the order number. */
    private static String publish(String mobile, int doors) throws Exception {
        String userId = AppServer.addUser(mobile, "123456");
        RuntimeEnvironment.getApplication().getSharedPreferences("garnemex_lss.pref", 0).edit()
                .putString("data", new JSONObject().put("UserId", userId).toString()).commit();
        // Fewer than three doors cost 150 each and three or more cost 130 each, with a 50 coupon
        // from 1000 up. Example: 8 doors give 1040, a coupon of 50 and an InstallPrice of 990; one
        // door gives 150 with no coupon.
        int price = doors * (doors < 3 ? 150 : 130);
        int coupon = price >= 1000 ? 50 : 0;
        JSONObject door = new JSONObject().put("TaskItem", "单开木门").put("TaskNum", String.valueOf(doors))
                .put("DoorPrice", price / doors).put("floor", 1).put("floorPrice", 0);
        JSONObject json = new JSONObject().put("doors", new JSONArray().put(new JSONObject().put("TaskItem", "木门")
                        .put("List", new JSONArray().put(door)).put("DoorPrice", price)))
                .put("InstallPrice", price - coupon).put("couponPrice", coupon).put("end", "五华区")
                .put("addr", "青年路1号").put("mobile", mobile).put("InstallName", "张三").put("time", "2026-12-31 09:30")
                .put("remark", "").put("coupon_id", 9).put("trasport_fee", 0).put("start", "").put("transport", "0");
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/save_task").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("json=" + URLEncoder.encode(json.toString(), "UTF-8") + "&userid=" + userId).getBytes("UTF-8"));
        // The server answers the order number in statusCode.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("statusCode");
    }

    /** A one-door order (150, no coupon) whose pay screen TaskActivity opens as its commitData does. */
    private PayActivity openFromTask(String mobile) throws Exception {
        String osn = publish(mobile, 1);
        task = Robolectric.buildActivity(TaskActivity.class).setup().get();
        // The extras and request code match what TaskActivity's pay path sends for a one-door
        // order: amount 150, discount 0.
        task.startActivityForResult(new Intent(task, PayActivity.class).putExtra("osn", osn)
                .putExtra("amount", "150").putExtra("discount", "0"), 4); // REQUEST_PAY
        // The same intent is kept for taskAnswer's receiveResult and for reopening the pay screen
        // later.
        payIntent = shadowOf(task).getNextStartedActivity();
        payScreen = Robolectric.buildActivity(PayActivity.class, payIntent).setup();
        return payScreen.get();
    }

    private static void clickPay(PayActivity pay, boolean wechat) {
        if (wechat) {
            click(pay, R.id.wechat);
        }
        // Confirm is taken to be the last child of the pay group's parent. Without the WeChat
        // click the default choice stays selected, which the Alipay tests use.
        ViewGroup screen = (ViewGroup) pay.findViewById(R.id.rg_pay).getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick(); // 确认支付
    }

    /** Plays WeChat: takes the pay request, then answers it through WXPayEntryActivity. */
    private static void wechatAnswers(PayActivity pay, int errCode) {
        // The WeChat request only starts after the prepay answer arrives, so the test waits for
        // it.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent req = shadowOf(pay).getNextStartedActivity();
        assertEquals("com.tencent.mm.action.SEND_REQ", req.getAction());
        assertTrue(req.getStringExtra("_wx_prepayid").startsWith("wx"));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent().putExtra("_wx_type", "pay").putExtra("_wx_errCode", errCode)).setup().get();
        assertTrue(entry.isFinishing());
        waitFor(pay::isFinishing);
    }

    /** Hands the pay screen's result to TaskActivity; answers what it opens. */
    private Intent taskAnswer(PayActivity pay) {
        // PayActivity's result code and data are passed to TaskActivity for the original pay
        // request. TaskActivity must then finish and start the next screen, which is returned.
        shadowOf(task).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(task.isFinishing());
        return shadowOf(task).getNextStartedActivity();
    }

    @Test
    public void unpaidOrdersPayButtonShowsAmountDiscountAndSum() throws Exception {
        publish("13900080001", 8); // 1040, coupon 50 from 1000
        // Built with no intent; the first page's list is read directly.
        TaskPagerActivity tasks = Robolectric.buildActivity(TaskPagerActivity.class).setup().get();
        ListView list = (ListView) tasks.findViewById(R.id.lv_data);
        waitFor(() -> list.getAdapter() != null);
        // getView with a null convertView builds row 0 even if the list has not laid it out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_order_pay).performClick();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                shadowOf(tasks).getNextStartedActivityForResult().intent).setup().get();
        // The fee shows the gross 1040.0 and a visible discount note, and the net is 1040 - 50 =
        // 990.00.
        assertEquals("￥1040.0", text(pay, R.id.tv_fee));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tv_discount_02).getVisibility());
        assertEquals("(享受50元的折扣)", text(pay, R.id.tv_discount_02));
        assertEquals("￥990.00", text(pay, R.id.tv_discount));
    }

    @Test
    public void alipayUnpaidSaysFailedAndReturnsCancelled() throws Exception {
        PayActivity pay = openFromTask("13900080002");
        // PayTask.nextResult is not set here, and the test expects the unpaid path: a failure
        // toast and RESULT_CANCELED.
        clickPay(pay, false);
        waitFor(pay::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        Intent next = taskAnswer(pay);
        assertEquals(TaskPagerActivity.class.getName(), next.getComponent().getClassName());
        // After a cancelled payment, TaskActivity opens the task list on page 0.
        assertEquals(0, next.getIntExtra("page", -1));
    }

    @Test
    public void wechatUnpaidThroughEntryActivitySaysCancelled() throws Exception {
        PayActivity pay = openFromTask("13900080003");
        clickPay(pay, true);
        // The progress dialog shows while the prepay request runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        wechatAnswers(pay, -2);
        // The cancelled answer closes the dialog and shows the cancellation toast.
        assertFalse(dialog.isShowing());
        assertEquals("您取消了操作", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }

    @Test
    public void prepayFailureDismissesDialog() throws Exception {
        PayActivity pay = openFromTask("13900080004");
        AppServer.setOrderState(payIntent.getStringExtra("osn"), 1); // paid meanwhile: the server has no prepay for it
        clickPay(pay, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A failed prepay only closes the dialog: the pay screen stays open and starts nothing.
        waitFor(() -> !dialog.isShowing());
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void paidAnswerClosesWithOkAndTaskOpensMyTasksTab1() throws Exception {
        PayActivity pay = openFromTask("13900080005");
        // Sets the result string the next PayTask call returns; the test expects this one to count
        // as paid.
        PayTask.nextResult = "resultStatus={9000};memo={};result={}";
        clickPay(pay, false);
        waitFor(pay::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        TaskPagerActivity tasks = Robolectric.buildActivity(TaskPagerActivity.class, taskAnswer(pay)).setup().get();
        // After a paid result the task list opens on page 1.
        assertEquals(1, ((ViewPager) tasks.findViewById(R.id.container)).getCurrentItem());
        // WeChat's paid answer, on the same order's pay screen opened again
        payScreen.pause().stop().destroy();
        PayActivity again = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        clickPay(again, true);
        // An error code of 0 is expected to count as paid.
        wechatAnswers(again, 0);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
