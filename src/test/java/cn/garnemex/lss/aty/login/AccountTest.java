/*
 * Tests the account screens, each reached from a freshly built home screen by tapping a labelled
 * view and building the activity it started. Server-side state is prepared and checked through
 * AppServer, and through an HTTP request in serverUser. Third-party logins are played by hand: the
 * QQ authorisation is answered through receiveResult, and WeChat's reply is built as an intent to
 * WXEntryActivity. Helpers such as press() reset the latest toast before each tap, so a non-null
 * toast() means the tapped screen has answered. Each test uses its own phone number, so the users
 * it adds do not clash.
 */
package cn.garnemex.lss.aty.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import cn.garnemex.lss.AppTestBase;
import cn.garnemex.lss.aty.*;
import cn.garnemex.lss.aty.usr.*;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.custom.wxapi.WXEntryActivity;
import cn.garnemex.lss.utils.SPUtils;
import stub.server.AppServer;

/** Account jobs, each from the home screen; phone numbers 139000600xx. */
public class AccountTest extends AppTestBase {
    static final int OK = Activity.RESULT_OK;

    /**
     * A new MapActivity is built on each call, so one test can reopen the same screen several
     * times and read freshly loaded data.
     */
    static <T extends Activity> T fromHome(int button, Class<T> type) {
        MapActivity home = Robolectric.buildActivity(MapActivity.class).setup().get();
        click(home, button);
        return next(home, type);
    }

    static <T extends Activity> T open(Activity from, String label, Class<T> type) {
        press(from, label);
        return next(from, type);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue. The assertion fails if the tap
        // started a different screen, and throws if it started none.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static LoginActivity loginScreen() {
        return fromHome(R.id.btn_login, LoginActivity.class);
    }

    static LoginActivity login(String mobile, String pwd) {
        LoginActivity login = loginScreen();
        type(login, R.id.user_name, mobile);
        type(login, R.id.password, pwd);
        press(login, "登录");
        // The wait ends on either outcome, finishing or a toast, so the caller checks which one
        // happened.
        waitFor(() -> login.isFinishing() || toast() != null);
        return login;
    }

    /** Clicks the clickable view showing this label (the layouts bind handlers by android:onClick). */
    static void press(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches by substring and ignores case. The filter keeps only
        // views with a click listener whose text equals the label exactly, and get(0) throws if
        // none are left.
        found.removeIf(v -> !v.hasOnClickListeners() || !label.equals(((TextView) v).getText().toString()));
        // The latest toast is cleared before the tap, so that waiting for toast() != null waits
        // for this tap's answer and not an older one.
        ShadowToast.reset();
        found.get(0).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void refused(Activity activity, String label, String message) {
        press(activity, label);
        waitFor(() -> toast() != null);
        assertEquals(message, toast());
        assertFalse(activity.isFinishing());
    }

    static String savedUserId() {
        // The MapActivity is built without setup only to supply a Context for SPUtils. An empty
        // string means no user id is stored.
        return SPUtils.getInstance(Robolectric.buildActivity(MapActivity.class).get()).getString("UserId", "");
    }

    static void getCode(Activity screen, String mobile) {
        type(screen, R.id.user_name, mobile);
        press(screen, "获取验证码");
        // The toast that follows the code request marks the server's answer, after which
        // AppServer.codeFor can be read.
        waitFor(() -> toast() != null);
    }

    /** The BoundActivity that LoginActivity opened for result to bind key=value. */
    static BoundActivity boundScreen(LoginActivity login, String keyValue) {
        // String.valueOf turns a missing intent into "null", so the wait keeps polling instead of
        // throwing. The peek leaves the intent queued for bindPhone to take later.
        waitFor(() -> String.valueOf(shadowOf(login).peekNextStartedActivity()).contains("BoundActivity"));
        Intent intent = shadowOf(login).peekNextStartedActivity();
        assertEquals(keyValue, intent.getStringExtra("key") + "=" + intent.getStringExtra("value"));
        return Robolectric.buildActivity(BoundActivity.class, intent).setup().get();
    }

    static void bindPhone(LoginActivity login, String keyValue, String mobile) {
        BoundActivity bound = boundScreen(login, keyValue);
        getCode(bound, mobile);
        type(bound, R.id.et_code, AppServer.codeFor(mobile));
        press(bound, "绑定");
        waitFor(bound::isFinishing);
        assertEquals(OK, shadowOf(bound).getResultCode());
        // The result is handed back with the intent LoginActivity started for result. After that,
        // the login screen is expected to close.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, OK, null);
        assertTrue(login.isFinishing());
    }

    /** Plays QQ: answers the authorisation LoginActivity asked for (Constants.REQUEST_LOGIN). */
    static LoginActivity qq(int result, Intent answer) {
        LoginActivity login = loginScreen();
        press(login, "QQ登录");
        IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        // The authorisation must be the QQ AUTH action, started with request code 11101.
        assertEquals("com.tencent.qq.AUTH/11101", auth.intent.getAction() + "/" + auth.requestCode);
        shadowOf(login).receiveResult(auth.intent, result, answer);
        return login;
    }

    static Intent openid(String openid) {
        return new Intent().putExtra("openid", openid).putExtra("access_token", "t").putExtra("expires_in", "7776000");
    }

    /** Plays WeChat: answers loginByWechat's request by starting WXEntryActivity. */
    static WXEntryActivity weChat(LoginActivity login, int errCode, String code) {
        press(login, "微信登录");
        assertEquals("com.tencent.mm.action.SEND_REQ", shadowOf(login).getNextStartedActivity().getAction());
        // These extras make the intent a WeChat auth response. An errCode of 0 together with a
        // server-issued code stands for approval.
        Intent answer = new Intent(login, WXEntryActivity.class).putExtra("_wx_type", "auth")
                .putExtra("_wx_errCode", errCode).putExtra("_wx_code", code);
        return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
    }

    static JSONObject serverUser(String id) throws Exception {
        try (Scanner in = new Scanner(new URL("http://localhost/get_usr_info?userid=" + id).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body as one token, and the
            // user is the first entry of its data array.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("data").getJSONObject(0);
        }
    }

    /** Drags the wheel up until the target item is current. */
    static void drag(WheelView wheel, int target) {
        // The touch starts at y=500 and moves up in 5-pixel steps, at most 400 of them (2000
        // pixels), stopping once the target item is current. The final assertion fails if the
        // wheel never reached it.
        float y = 500;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < 400 && wheel.getCurrentItem() != target; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y -= 5, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(target, wheel.getCurrentItem());
    }

    @Test
    public void registeredUserLogsInWithRightPasswordOnly() {
        String id = AppServer.addUser("13900060001", "secret1");
        // A wrong password leaves the login screen open. The toast read on the next line is the
        // one this attempt produced.
        assertFalse(login("13900060001", "wrong").isFinishing());
        assertEquals("用户名或密码错误", toast());
        assertEquals(OK, shadowOf(login("13900060001", "secret1")).getResultCode());
        // The id returned by addUser is what the login stores under UserId.
        assertEquals(id, savedUserId());
        // A newly opened login screen is pre-filled with the last number that logged in.
        assertEquals("13900060001", text(loginScreen(), R.id.user_name));
    }

    @Test
    public void registerNeedsCodeAgreedCheckboxAndMatchingPasswordsAndShowsTheAgreement() {
        LoginActivity login = loginScreen();
        press(login, "注册新账号");
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        assertTrue(text(open(signIn, "《用户协议》", AgreementActivity.class), R.id.tv_agreement).startsWith("昆明装门用户协议"));
        getCode(signIn, "13900060002");
        String code = AppServer.codeFor("13900060002");
        type(signIn, R.id.psw01, "pwd2");
        type(signIn, R.id.psw02, "other");
        // The refusals come in a fixed order: missing code, mismatched passwords, agreement not
        // ticked, then a wrong code. Each step fixes only the previous cause.
        refused(signIn, "注册", "请输入验证码");
        // The wrong code is chosen so that it can never equal the real one: 111111 if the real
        // code is 000000, otherwise 000000.
        type(signIn, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        refused(signIn, "注册", "两次输入的密码不一致");
        type(signIn, R.id.psw02, "pwd2");
        refused(signIn, "注册", "请先同意用户协议");
        click(signIn, R.id.cb);
        refused(signIn, "注册", "验证码错误");
        type(signIn, R.id.et_code, code);
        press(signIn, "注册");
        waitFor(signIn::isFinishing);
        assertEquals(OK, shadowOf(signIn).getResultCode());
        shadowOf(login).receiveResult(started.intent, OK, null);
        assertTrue(login.isFinishing()); // the login screen closes too, the new user logged in
        assertFalse(savedUserId().isEmpty());
        assertTrue(login("13900060002", "pwd2").isFinishing());
    }

    @Test
    public void resetPasswordThenLogsIn() {
        AppServer.addUser("13900060003", "old");
        FindpwdActivity find = open(loginScreen(), "忘记密码？", FindpwdActivity.class);
        getCode(find, "13900060003");
        type(find, R.id.et_code, AppServer.codeFor("13900060003"));
        type(find, R.id.psw01, "new3");
        type(find, R.id.psw02, "new3");
        press(find, "重置密码");
        waitFor(find::isFinishing);
        assertTrue(login("13900060003", "new3").isFinishing());
    }

    @Test
    public void qqLoginOfUnboundOpenidBindsPhoneThenBoundAccountLogsStraightIn() {
        String id = AppServer.addUser("13900060004", "p4");
        // An openid with no account attached opens BoundActivity with key qqkey. Binding the phone
        // attaches QQ4 to the existing user.
        bindPhone(qq(OK, openid("QQ4")), "qqkey=QQ4", "13900060004");
        // The second QQ login of the same openid finishes straight away as the bound user, without
        // opening BoundActivity.
        LoginActivity again = qq(OK, openid("QQ4"));
        waitFor(again::isFinishing);
        assertEquals(OK, shadowOf(again).getResultCode());
        assertEquals(id, savedUserId());
    }

    @Test
    public void weChatLoginOfUnboundOpenidBindsPhoneThenBoundAccountLogsStraightIn() {
        String id = AppServer.addUser("13900060005", "p5");
        LoginActivity login = loginScreen();
        waitFor(weChat(login, 0, AppServer.issueWeChatCode("WX5"))::isFinishing);
        bindPhone(login, "WXKey=WX5", "13900060005"); // ACTION_SIGNIN reached LoginActivity
        LoginActivity again = loginScreen();
        weChat(again, 0, AppServer.issueWeChatCode("WX5"));
        waitFor(again::isFinishing); // ACTION_FINISH reached it
        assertEquals(OK, shadowOf(again).getResultCode());
        assertEquals(id, savedUserId());
    }

    @Test
    public void loginRefusesEmptyFieldsAndStaysOpenWhenQQOrWeChatSayNo() {
        LoginActivity login = loginScreen();
        refused(login, "登录", "用户名不能为空哦");
        type(login, R.id.user_name, "13900060006");
        refused(login, "登录", "密码不能为空");
        qq(Activity.RESULT_CANCELED, null);
        assertEquals("您取消了qq登录操作", toast());
        login = qq(OK, new Intent().putExtra("error_code", 100044).putExtra("error_msg", "签名错误"));
        assertEquals("签名错误", toast());
        // An errCode of -2 makes WXEntryActivity finish at once. The made-up code that follows is
        // refused by the server with "invalid code".
        assertTrue(weChat(login, -2, null).isFinishing());
        WXEntryActivity bad = weChat(login, 0, "made-up");
        waitFor(bad::isFinishing);
        assertEquals("invalid code", toast());
        idle();
        assertFalse(login.isFinishing());
        // After both refusals, the login screen stays open and has not started BoundActivity.
        assertFalse(String.valueOf(shadowOf(login).peekNextStartedActivity()).contains("BoundActivity"));
    }

    @Test
    public void bindingAnUnregisteredNumberLeadsToRegisterWhichBindsTheKey() {
        BoundActivity bound = boundScreen(qq(OK, openid("QQ9")), "qqkey=QQ9");
        getCode(bound, "13900060009");
        // Requesting a code for a number with no account moves from BoundActivity to
        // SignInActivity instead.
        SignInActivity signIn = next(bound, SignInActivity.class);
        getCode(signIn, "13900060009");
        type(signIn, R.id.et_code, AppServer.codeFor("13900060009"));
        type(signIn, R.id.psw01, "p9");
        type(signIn, R.id.psw02, "p9");
        click(signIn, R.id.cb);
        press(signIn, "注册");
        waitFor(signIn::isFinishing);
        LoginActivity again = qq(OK, openid("QQ9"));
        waitFor(again::isFinishing);
        // The registration made from BoundActivity attached QQ9, so the next QQ login succeeds
        // directly.
        assertEquals("登录成功", toast());
    }

    @Test
    public void editNameChangesItOnServer() throws Exception {
        String id = AppServer.addUser("13900060011", "p11");
        login("13900060011", "p11");
        EditUserNameActivity edit = fromHome(R.id.btn_edit_name, EditUserNameActivity.class);
        // A new account's starting name ends with the last four digits of its number.
        assertEquals("用户0011", text(edit, R.id.et_username));
        type(edit, R.id.et_username, "");
        refused(edit, "保存", "用户名不能为空");
        type(edit, R.id.et_username, "张师傅");
        press(edit, "保存");
        waitFor(edit::isFinishing);
        // The name is checked on the server, and then the screen is reopened to check that it
        // loads the saved value.
        assertEquals("张师傅", serverUser(id).getString("member_nick_name"));
        EditUserNameActivity again = fromHome(R.id.btn_edit_name, EditUserNameActivity.class);
        assertEquals("张师傅", text(again, R.id.et_username));
        type(again, R.id.et_username, "李师傅");
        press(again, "保存");
        waitFor(again::isFinishing);
        assertEquals("李师傅", text(fromHome(R.id.btn_edit_name, EditUserNameActivity.class), R.id.et_username));
    }

    @Test
    public void changePhoneNeedsAnElevenDigitNumberAndItsCode() throws Exception {
        String id = AppServer.addUser("13900060012", "p12");
        login("13900060012", "p12");
        ModifyPhoneActivity modify = fromHome(R.id.btn_modify_phone, ModifyPhoneActivity.class);
        assertEquals("13900060012", text(modify, R.id.tv_mobile));
        // A ten-digit new number is refused before any code is sent.
        type(modify, R.id.et_mobile, "1390006001");
        refused(modify, "获取验证码", "请输入正确的手机号码");
        type(modify, R.id.et_mobile, "13900060013");
        press(modify, "获取验证码");
        // The test waits for the server to issue a code for the new number, because this screen's
        // code request is not checked by a toast.
        waitFor(() -> AppServer.codeFor("13900060013") != null);
        type(modify, R.id.et_code, AppServer.codeFor("13900060013"));
        type(modify, R.id.et_pwd, "p12");
        press(modify, "确认更改");
        waitFor(modify::isFinishing);
        assertEquals("13900060013", serverUser(id).getString("Mobile"));
        assertEquals("13900060013", text(fromHome(R.id.btn_modify_phone, ModifyPhoneActivity.class), R.id.tv_mobile));
    }

    @Test
    public void addressChosenOnTheThreeWheelsIsSaved() throws Exception {
        String id = AppServer.addUser("13900060014", "p14");
        login("13900060014", "p14");
        ModifyAddressActivity address = fromHome(R.id.btn_modify_address, ModifyAddressActivity.class);
        // no areas kept yet: the screen fetches them and opens the wheels itself
        waitFor(() -> shadowOf(address).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(address).getNextStartedActivityForResult();
        ChooseAddressActivity choose = Robolectric.buildActivity(ChooseAddressActivity.class, started.intent).setup().get();
        WheelView city = (WheelView) choose.findViewById(R.id.city);
        WheelView area = (WheelView) choose.findViewById(R.id.area);
        drag(city, 1);
        drag(area, 2);
        drag((WheelView) choose.findViewById(R.id.province), 1);
        // Changing the province resets both the city and area wheels to 0, so the area is dragged
        // again afterwards.
        assertEquals("0 0", city.getCurrentItem() + " " + area.getCurrentItem()); // a new province resets both
        drag(area, 2);
        click(choose, R.id.commit);
        shadowOf(address).receiveResult(started.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("四川省 成都市 武侯区", text(address, R.id.tv_adr));
        // Save stays disabled until the street and detail fields are filled in.
        assertFalse(address.findViewById(R.id.btn_save).isEnabled());
        type(address, R.id.et_street, "玉林街道");
        type(address, R.id.et_det, "玉林路8号");
        click(address, R.id.btn_save);
        waitFor(address::isFinishing);
        JSONObject u = serverUser(id);
        assertEquals("四川省成都市武侯区玉林街道玉林路8号", u.getString("Provice") + u.getString("City")
                + u.getString("County") + u.getString("Street") + u.getString("Address"));
        ModifyAddressActivity reopened = fromHome(R.id.btn_modify_address, ModifyAddressActivity.class);
        // The reopened screen shows the saved region, and it shows the saved detail address as the
        // hint of the empty detail field.
        assertEquals("四川省 成都市 武侯区 玉林路8号", text(reopened, R.id.tv_adr) + ((TextView) reopened.findViewById(R.id.et_det)).getHint());
        // a city without counties is saved with an empty county
        click(reopened, R.id.tv_adr);
        started = shadowOf(reopened).getNextStartedActivityForResult();
        choose = Robolectric.buildActivity(ChooseAddressActivity.class, started.intent).setup().get();
        // Province 3 is picked with its first city. That city has no counties, so County is saved
        // empty.
        drag((WheelView) choose.findViewById(R.id.province), 3);
        click(choose, R.id.commit);
        shadowOf(reopened).receiveResult(started.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        type(reopened, R.id.et_street, "南城街道");
        type(reopened, R.id.et_det, "1号");
        click(reopened, R.id.btn_save);
        waitFor(reopened::isFinishing);
        u = serverUser(id);
        assertEquals("广东省东莞市|南城街道", u.getString("Provice") + u.getString("City") + "|" + u.getString("County") + u.getString("Street"));
    }

    @Test
    public void commonAddressRowShowsTheChosenPlace() {
        CommonAddressActivity common = fromHome(R.id.btn_common_address, CommonAddressActivity.class);
        // Child 1 of the address list is the row under test, and its title and subtitle take the
        // chosen place.
        View row = ((LinearLayout) common.findViewById(R.id.ll_addr)).getChildAt(1);
        row.performClick();
        IntentForResult started = shadowOf(common).getNextStartedActivityForResult();
        Activity choose = Robolectric.buildActivity(InputOrChooseLocationActivity.class, started.intent).setup().get();
        ListView list = (ListView) choose.findViewById(R.id.lv_position);
        // Before any search, the list holds 10 places. Searching for the exact name narrows it to
        // one.
        assertEquals(10, list.getAdapter().getCount());
        type(choose, R.id.et_input, "翠湖公园");
        press(choose, "搜索");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // getView builds a new row for position 0 and clicks it, and the choice comes back through
        // the activity result passed on the next line.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(common).receiveResult(started.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("翠湖公园", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("五华区翠湖南路67号", ((TextView) row.findViewById(R.id.tv_sub)).getText().toString());
    }
}
