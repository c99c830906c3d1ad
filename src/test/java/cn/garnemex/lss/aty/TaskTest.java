/*
 * Tests the install-task form in TaskActivity by driving real screens under Robolectric. A test
 * opens TaskActivity from the home screen, and each screen it opens for result is built from the
 * recorded intent. Once that screen finishes, its result is handed back. The request field links
 * next() and answer(), so each next() must be followed by an answer() for that same screen before
 * another next(). Views are found by their visible text and then reached by climbing a fixed
 * number of parents. The prices and texts checked depend on the door catalogue and places that the
 * server returns.
 */
package cn.garnemex.lss.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.aty.login.LoginActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.RangeTimePickerDialog;
import cn.garnemex.lss.utils.SPUtils;
import stub.server.AppServer;

/** Publishing an install task from the home screen, and the time picker's minimum. */
public class TaskTest extends AppTestBase {

    /**
     * This holds the intent of the latest screen opened for result. answer() passes it back as the
     * request being answered, so a second next() before answer() would replace it.
     */
    private Intent request;

    /** Home -> 发布任务, once the catalogue request has answered. */
    private static TaskActivity openTask() {
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        home.findViewById(R.id.btn_task).performClick();
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Robolectric's framework clock starts in 1970 and the date picker takes its time of day
        // from it: brought to now, the picker's date is not before showDate's minimum.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // getLatestDialog returns null if TaskActivity showed no dialog, and the lambda would then
        // throw, so openTask relies on a dialog having been shown during setup.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return task;
    }

    /** Waits until the screen opens a cls for result, then starts it. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // The peek leaves the intent queued, so the test can wait here without using it up. The
        // get on the next line then removes it.
        waitFor(() -> cls.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        request = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(cls, request).setup().get();
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    private void answer(Activity from, Activity screen) {
        assertTrue(screen.isFinishing());
        // The finished screen's own result code and data are passed back, so whatever it set with
        // setResult is what TaskActivity receives.
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** The first view under root showing exactly this text. */
    private static View find(View root, String text) {
        // The search is depth-first and checks the root before its children. Only TextView and its
        // subclasses, such as Button and CheckBox, can match, and only on the exact full text. It
        // returns null when nothing matches.
        View found = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? root : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /**
     * Each level moves up one parent. The cast fails once the walk passes the top of the view
     * tree, so levels must stay within the layout's depth.
     */
    private static View up(View v, int levels) {
        return levels == 0 ? v : up((View) v.getParent(), levels - 1);
    }

    private static void tap(View row, int id, int times) {
        for (int i = 0; i < times; i++) {
            row.findViewById(id).performClick();
        }
    }

    /** In AddDoorsActivity: checks the category, opens the door, returns its row. */
    private static View door(Activity add, String category, String door) {
        View categories = add.findViewById(R.id.categories);
        CheckBox header = (CheckBox) find(categories, category);
        // The category header is clicked only while unchecked. Calling door() twice for the same
        // category, as the bounds test does, therefore leaves it open.
        if (!header.isChecked()) {
            header.performClick();
        }
        // Clicking the door name's parent opens that door. The check on the next line confirms
        // that its attribute panel is shown, and the container two levels up is the door row.
        up(find(categories, door), 1).performClick();
        assertTrue(up(find(categories, door), 2).findViewById(R.id.ll_attrs).isShown());
        return up(find(categories, door), 2);
    }

    private static void option(View row, String attr, String value) {
        // The value is searched only inside the named attribute's group. This way a 是 under
        // another attribute in the same row is not picked.
        find(up(find(row, attr), 2), value).performClick();
    }

    /** 单开木门 x3 on floor 3 with 灌浆, 子母防盗门 x2 with 拆旧: (130+10+30)x3 + (270+50)x2 = 1150. */
    private void addDoors(TaskActivity task) {
        click(task, R.id.tv_add_door);
        AddDoorsActivity add = next(task, AddDoorsActivity.class);
        View wood = door(add, "木门", "单开木门");
        // Counts start at 0 and floors at 1. Three count taps give 3 doors, and two floor taps
        // give floor 3, which shows as 搬运3层 at ￥10 per door. The steel door gets no floor taps and
        // stays at 搬运1层 with no floor price.
        tap(wood, R.id.add_count, 3);
        tap(wood, R.id.add_floor, 2);
        option(wood, "灌浆", "是");
        View steel = door(add, "防盗门", "子母防盗门");
        tap(steel, R.id.add_count, 2);
        option(steel, "拆旧", "是");
        click(add, R.id.commit);
        answer(task, add);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps from (install area or transport start), searches keyword if given, picks title. */
    private void place(TaskActivity task, View from, String keyword, String title) {
        from.performClick();
        InputOrChooseLocationActivity loc = next(task, InputOrChooseLocationActivity.class);
        // With a null keyword the test picks straight from the list the screen first shows, which
        // holds preset places and earlier choices.
        if (keyword != null) {
            type(loc, R.id.et_input, keyword);
            click(loc, R.id.tv_operation);
        }
        row(loc, title).performClick();
        answer(task, loc);
    }

    /** The list row showing this place. */
    private static View row(Activity loc, String title) {
        // The list is filled asynchronously, so the test waits for the title to appear before
        // climbing two levels to its row.
        waitFor(() -> find(loc.findViewById(R.id.lv_position), title) != null);
        return up(find(loc.findViewById(R.id.lv_position), title), 2);
    }

    @Test
    public void doorsChosenInAddDoorsArePricedAndDeletingOneUpdatesTheTotal() {
        TaskActivity task = openTask();
        addDoors(task);
        ViewGroup added = task.findViewById(R.id.ll_added_doors);
        View wood = up(find(added, "单开木门"), 3);
        // Each door is priced as base plus floor plus options, times its count. The wood door
        // costs 130+10+30=170 for 3 doors, the steel door 270+50=320 for 2, and the total is
        // 510+640=1150.
        assertEquals("（￥170 x 3）", text(wood, R.id.tv_money));
        assertEquals("数量3樘￥130/樘;搬运3层￥10/樘;灌浆￥30/樘;", text(wood, R.id.tv_attr));
        View steel = up(find(added, "子母防盗门"), 3);
        assertEquals("（￥320 x 2）", text(steel, R.id.tv_money));
        assertEquals("数量2樘￥270/樘;搬运1层;拆旧￥50/樘;", text(steel, R.id.tv_attr));
        assertEquals("￥1150", text(task, R.id.tv_money_all));
        steel.findViewById(R.id.imb_del).performClick();
        assertEquals(1, added.getChildCount());
        // Deleting the steel door removes its row and its 640, which leaves 1150-640=510.
        assertEquals("￥510", text(task, R.id.tv_money_all));
    }

    @Test
    public void installPlaceIsFoundBySearchPickedFromPresetsAndListedAsHistory() {
        TaskActivity task = openTask();
        place(task, task.findViewById(R.id.tv_end), "翠湖", "翠湖公园");
        // The field shows the place's address followed by its title, here 五华区翠湖南路67号 then 翠湖公园.
        assertEquals("五华区翠湖南路67号翠湖公园", text(task, R.id.tv_end));
        task.findViewById(R.id.tv_end).performClick();
        InputOrChooseLocationActivity loc = next(task, InputOrChooseLocationActivity.class);
        assertEquals("历史记录", text(row(loc, "翠湖公园"), R.id.tv_location_type));
        row(loc, "鑫赢建材市场").performClick();
        answer(task, loc);
        assertEquals("东三环附近鑫赢建材市场", text(task, R.id.tv_end));
        // a place without an address is kept in the history as well
        place(task, task.findViewById(R.id.tv_end), "海埂", "海埂大坝");
        task.findViewById(R.id.tv_end).performClick();
        // 海埂大坝 was chosen with no address line shown after it, yet the reopened list still marks
        // it 历史记录.
        assertEquals("历史记录", text(row(next(task, InputOrChooseLocationActivity.class), "海埂大坝"), R.id.tv_location_type));
    }

    @Test
    public void transportFeeFollowsTheRouteAndIsInTheTotalOnlyWhileTicked() {
        TaskActivity task = openTask();
        addDoors(task);
        place(task, task.findViewById(R.id.tv_end), null, "鑫赢建材市场");
        View transport = task.findViewById(R.id.transport_item);
        // Tapping the header ticks the transport box, which then shows the start field.
        transport.findViewById(R.id.header_text).performClick();
        place(task, transport.findViewById(R.id.tv_start), "长水", "昆明长水国际机场");
        // The distance is filled in only after the route answers, and the fee and total are read
        // after that.
        waitFor(() -> text(transport, R.id.tv_distance).length() > 0);
        // With the box ticked, the total is the doors plus the fee: 1150+150=1300.
        assertEquals("(17km) 150 ￥1300", transport(task));
        // a nearer start replaces the fee, unchecking takes it off
        place(task, transport.findViewById(R.id.tv_start), null, "东二环建材");
        // From the nearer start the fee drops to 80, which gives 1150+80=1230.
        assertEquals("(2km) 80 ￥1230", transport(task));
        transport.findViewById(R.id.header_text).performClick();
        assertEquals("￥1150", text(task, R.id.tv_money_all));
        // unticked, the fee follows the route and door changes but stays out of the total
        place(task, task.findViewById(R.id.tv_end), "翠湖", "翠湖公园");
        assertEquals("(4km) 80 ￥1150", transport(task));
        up(find(task.findViewById(R.id.ll_added_doors), "子母防盗门"), 3).findViewById(R.id.imb_del).performClick();
        // Once the 子母防盗门 is deleted, the fee at 4km falls from 80 to 50. The total is only the
        // wood doors' 510, because the box is unticked.
        assertEquals("(4km) 50 ￥510", transport(task));
        // ticked again, the total takes the current fee and follows its changes
        transport.findViewById(R.id.header_text).performClick();
        // Re-ticking adds the current fee, 510+50=560. A farther start then changes the fee to
        // 100, and the total to 510+100=610.
        assertEquals("(4km) 50 ￥560", transport(task));
        place(task, transport.findViewById(R.id.tv_start), null, "昆明长水国际机场");
        assertEquals("(23km) 100 ￥610", transport(task));
    }

    /** Distance, fee (防盗门's bands, the dearest added) and total. */
    private static String transport(TaskActivity task) {
        View t = task.findViewById(R.id.transport_item);
        // The three texts are joined with spaces, for example "(17km) 150 ￥1300", so that one
        // assertion checks all three.
        return text(t, R.id.tv_distance) + " " + text(t, R.id.tv_fee) + " " + text(task, R.id.tv_money_all);
    }

    @Test
    public void commitRefusesEachMissingFieldWithItsMessage() {
        TaskActivity task = openTask();
        // Each refusal names the first missing field in the form's order. The test fills one field
        // at a time and then reads the next message.
        assertEquals("请先添加需要安装的门", refused(task));
        addDoors(task);
        // Ticking transport before an install area is chosen is refused with a toast and leaves
        // the start field hidden. The box itself stays ticked, which leads to the last refusal.
        task.findViewById(R.id.transport_item).findViewById(R.id.header_text).performClick();
        assertEquals("请先去选择安装区域", ShadowToast.getTextOfLatestToast());
        assertFalse(task.findViewById(R.id.tv_start).isShown());
        assertEquals("请选择安装区域", refused(task));
        place(task, task.findViewById(R.id.tv_end), null, "大观建材市场");
        assertEquals("请填写安装详细地址", refused(task));
        type(task, R.id.et_addr, "1号");
        assertEquals("请输入联系电话", refused(task));
        // Ten digits are refused as a phone number, and the eleven-digit number on the next step
        // is accepted.
        type(task, R.id.et_mobile, "1390007000");
        assertEquals("请输入正确的手机号码", refused(task));
        type(task, R.id.et_mobile, "13900070003");
        assertEquals("请输入客户姓名", refused(task));
        type(task, R.id.et_name, "李四");
        assertEquals("请选择安装日期", refused(task));
        pickDate(task, 1);
        assertEquals("请选择安装时间", refused(task));
        chooseTime(task, 9, 0);
        // the transport box stayed checked without a start point
        assertEquals("请将运输信息填写完整", refused(task));
    }

    /**
     * Each call taps commit and returns the latest toast, so it returns the previous message if
     * commit shows none.
     */
    private static String refused(TaskActivity task) {
        click(task, R.id.commit);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A catalogue that lists 单开木门's 灌浆 as 是, 否 (the stand-in server lists 否 first) and, if
     * asked, carries 子母木门 at two prices only (floors 3 and 4).
     */
    private static void editCatalogue(TaskActivity task, boolean twoFloorPrices) throws Exception {
        SPUtils sp = SPUtils.getInstance(task);
        // The catalogue is read from and written back to SPUtils, so this must run after openTask
        // has stored it and before AddDoorsActivity is opened.
        JSONArray doors = new JSONArray(sp.getEditsDoors());
        JSONArray fill = list(doors, 0, 3);
        assertEquals("否", fill.getJSONObject(0).getString("TaskItem"));
        // JSONArray.remove returns the removed entry, and put appends it. A two-entry list [否, 是]
        // thus becomes [是, 否].
        fill.put(fill.remove(0));
        // Entries are removed at index 2 until two remain, so only the first two 搬运 prices are
        // kept.
        while (twoFloorPrices && list(doors, 1, 1).length() > 2) {
            list(doors, 1, 1).remove(2);
        }
        sp.putEditDoors(doors.toString());
    }

    /** The values of 木门's door (0 单开木门, 1 子母木门) and attribute (1 搬运, 3 灌浆). */
    private static JSONArray list(JSONArray doors, int door, int attr) throws Exception {
        // The path goes from the first category, 木门, through its door list to the attribute's list
        // of values. It throws if the catalogue's shape differs.
        return doors.getJSONObject(0).getJSONArray("List").getJSONObject(door).getJSONArray("List").getJSONObject(attr).getJSONArray("List");
    }

    @Test
    public void doorCountsKeepTheirBoundsAndEditingShowsTheStoredChoices() throws Exception {
        TaskActivity task = openTask();
        editCatalogue(task, true);
        addDoors(task);
        up(find(task.findViewById(R.id.ll_added_doors), "木门"), 1).findViewById(R.id.imb_edit).performClick();
        AddDoorsActivity add = next(task, AddDoorsActivity.class);
        View wood = door(add, "木门", "单开木门");
        // Editing reopens the door with the stored values: count 3 at ￥130 and floor 3 at ￥10,
        // with 灌浆 still on 是.
        assertEquals("3 ￥130, 3 ￥10", counts(wood));
        assertTrue(((CompoundButton) find(up(find(wood, "灌浆"), 2), "是")).isChecked());
        tap(wood, R.id.add_floor, 5);
        // Five floor taps from floor 3 stop at floor 7 with ￥50, so the floor counter does not go
        // above 7.
        assertEquals("3 ￥130, 7 ￥50", counts(wood));
        tap(wood, R.id.minus_floor, 7);
        tap(wood, R.id.minus_count, 4);
        // Seven floor taps down stop at floor 1, and four count taps down from 3 stop at 0. With
        // no doors, both prices show ￥0.
        assertEquals("0 ￥0, 1 ￥0", counts(wood));
        View twin = door(add, "木门", "子母木门");
        tap(twin, R.id.add_floor, 3);
        // The trimmed 子母木门 catalogue keeps two floor prices. Three taps from floor 1 reach floor
        // 4, which is priced at ￥20.
        assertEquals("4 ￥20", text(twin, R.id.floor_count) + " " + text(twin, R.id.tv_floor_money));
        click(add, R.id.commit);
        answer(task, add);
        // The wood door now counts 0, and the 子母木门 was given no count. Only the steel pair's
        // 320x2=640 is left in the total.
        assertEquals("￥640", text(task, R.id.tv_money_all));
    }

    private static String counts(View row) {
        return text(row, R.id.purchase_count) + " " + text(row, R.id.tv_money) + ", "
                + text(row, R.id.floor_count) + " " + text(row, R.id.tv_floor_money);
    }

    @Test
    public void commitGetsCouponSavesTheOrderAndOpensPay() throws Exception {
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The account must exist on the server before logging in, so that TaskActivity's commit
        // runs as a logged-in user.
        AppServer.addUser("13900070001", "pw7001");
        home.findViewById(R.id.btn_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        type(login, R.id.user_name, "13900070001");
        type(login, R.id.password, "pw7001");
        ViewGroup form = (ViewGroup) up(login.findViewById(R.id.password), 2);
        form.getChildAt(3).performClick(); // 登录, below the password row
        waitFor(login::isFinishing);

        TaskActivity task = openTask();
        editCatalogue(task, false);
        addDoors(task);
        place(task, task.findViewById(R.id.tv_end), null, "鑫赢建材市场");
        type(task, R.id.et_addr, "3栋2单元501");
        type(task, R.id.et_name, "张三");
        type(task, R.id.et_mobile, "13900070002");
        pickDate(task, 1);
        // For tomorrow's date the chosen 09:30 is kept as it is. Only today's date raises the time
        // to a minimum.
        assertEquals("09:30 -> 09:30", chooseTime(task, 9, 30));
        click(task, R.id.commit);
        PayActivity pay = next(task, PayActivity.class);
        Map<String, Object> order = AppServer.order(request.getStringExtra("osn"));
        // The order's InstallPrice of 1100 is the 1150 total less the coupon's 50 discount shown
        // on the pay screen.
        assertEquals("1100 13900070002", order.get("InstallPrice") + " " + order.get("LinkPhone"));
        // FillPrice=30 is the 灌浆 option chosen for the wood door, carried into the saved order.
        assertTrue(order.get("DoorInfos").toString().contains("FillPrice=30"));
        assertEquals("￥1150", text(pay, R.id.tv_fee));
        assertEquals("￥1100.00", text(pay, R.id.tv_discount));
        assertEquals("(享受50元的折扣)", text(pay, R.id.tv_discount_02));
    }

    @Test
    public void carryingCounterKeepsAtLeastOneFloorAndTakesAClearedField() {
        TaskActivity task = openTask();
        find(task.getWindow().getDecorView(), "人工搬运计价（每层￥10）  ＞").performClick();
        TransportActivity t = Robolectric.buildActivity(TransportActivity.class, shadowOf(task).getNextStartedActivity()).setup().get();
        View root = t.getWindow().getDecorView();
        find(root, "＋").performClick();
        // One ＋ from the starting floor 1 gives 2 floors at ￥10 each, which is ￥20.
        assertEquals("2 ￥20", text(t, R.id.purchase_count) + " " + text(t, R.id.tv_amount));
        type(t, R.id.purchase_count, "");
        find(root, "－").performClick();
        // With the field cleared, － is refused with this toast, and the following ＋ starts again
        // from 1 floor at ￥10.
        assertEquals("至少搬运一层哦~", ShadowToast.getTextOfLatestToast());
        find(root, "＋").performClick();
        assertEquals("1 ￥10", text(t, R.id.purchase_count) + " " + text(t, R.id.tv_amount));
    }

    @Test
    public void timePickerRefusesATimeBeforeItsMinimum() {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now ten o'clock, so that today's minimum (the next hour) is 11:00;
        // the framework's pickers keep ICU's own default zone, cleared to follow
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is picked so that local time is 10 o'clock. For a UTC hour of 3 it is
        // (10-3+36)%24-12=7, giving GMT+7. For hour 22 it is 24%24-12=-12, giving GMT-12. The +36
        // keeps the operand positive, and the result lies between -12 and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (10 - utcHour + 36) % 24 - 12)));
        // Setting the ICU default to null makes ICU follow the new Java default. The finally block
        // does the same after restoring the zone, so later tests see the original zone.
        android.icu.util.TimeZone.setICUDefault(null);
        try {
            TaskActivity task = openTask();
            click(task, R.id.tv_time);
            // Tapping the time before a date is chosen shows this toast and opens the date picker
            // instead.
            assertEquals("请先选择日期", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
            pickDate(task, 0);
            // For today, 10:00 is raised to the next hour, 11:00. A time at or after that, such as
            // 11:30, is kept.
            assertEquals("10:00 -> 11:00", chooseTime(task, 10, 0));
            assertEquals("11:30 -> 11:30", chooseTime(task, 11, 30));
        } finally {
            TimeZone.setDefault(zone);
            android.icu.util.TimeZone.setICUDefault(null);
        }
    }

    private static String chooseTime(TaskActivity task, int hour, int minute) {
        click(task, R.id.tv_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof RangeTimePickerDialog);
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The asked time is put before the field's text, so one assertion shows both what was
        // chosen and what the form accepted.
        return String.format("%02d:%02d -> ", hour, minute) + text(task, R.id.tv_time);
    }

    /** Chooses today plus days in the date dialog showDate opens. */
    private static void pickDate(TaskActivity task, int days) {
        click(task, R.id.tv_date);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends. It uses the default zone, which is the one
        // set in the time-picker test.
        c.add(Calendar.DAY_OF_MONTH, days);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
