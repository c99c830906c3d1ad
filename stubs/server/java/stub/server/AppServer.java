// Stands in for the app's server and the two outside web APIs it names (the WeChat sign-in code exchange and WeChat prepay).
package stub.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One process on 127.0.0.1:80. The state lives in one map of plain java.util values kept in the
 * system properties, so every copy of this class (each Robolectric sandbox loads its own) sees the
 * same users, codes and orders, and the server is started once per JVM.
 */
public class AppServer extends NanoHTTPD {

    private static final String STATE = "stub.server.AppServer.state";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String GARBLED = "<html><body>busy</body></html>";
    private static final Random RANDOM = new Random();

    public AppServer() {
        super("127.0.0.1", 80);
    }

    public static void main(String[] args) throws IOException {
        start(false);
        System.out.println("AppServer: http://127.0.0.1:80/");
    }

    /** Starts the server unless this JVM already runs it. */
    public static void startOnce() {
        try {
            start(true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void start(boolean daemon) throws IOException {
        Map<String, Object> s = state();
        synchronized (s) {
            if (!s.containsKey("server")) {
                AppServer server = new AppServer();
                server.start(SOCKET_READ_TIMEOUT, daemon);
                s.put("server", server);
            }
        }
    }

    // ---------------------------------------------------------------- calls for tests

    /** The last verification code "sent" to this number and not used yet, or null. */
    public static String codeFor(String mobile) {
        synchronized (state()) {
            return codes().get(mobile);
        }
    }

    /** Plays WeChat: a one-time code that wx_access_token exchanges for this openid. */
    public static String issueWeChatCode(String openid) {
        synchronized (state()) {
            String code = "wxcode" + hex(8);
            wxCodes().put(code, openid);
            return code;
        }
    }

    /** Registers a user as signin does; answers its UserId. */
    public static String addUser(String mobile, String pwd) {
        synchronized (state()) {
            return newUser(mobile, pwd).get("UserId");
        }
    }

    /** Sets the state of the order with this OrderID or OrderNo (0..7, as the app names them). */
    public static void setOrderState(String order, int state) {
        synchronized (state()) {
            known(order).put("OrderStatus", state);
        }
    }

    /** Gives the order with this OrderID or OrderNo a worker number (JgNo). */
    public static void setWorker(String order, String jgNo) {
        synchronized (state()) {
            known(order).put("JgNo", jgNo);
        }
    }

    /** A copy of the order with this OrderID or OrderNo (fields as get_order_detail sends them), or null. */
    public static Map<String, Object> order(String order) {
        synchronized (state()) {
            Map<String, Object> o = orderBy(order);
            return o == null ? null : new LinkedHashMap<>(o);
        }
    }

    /** Copies of the files upload_audio received, oldest first. */
    public static List<byte[]> uploads() {
        synchronized (state()) {
            return new ArrayList<>(uploadList());
        }
    }

    /** Makes the next call to this path (e.g. "get_activity", "getposts") answer this error message. */
    public static void failNext(String path, String message) {
        synchronized (state()) {
            fails().put(path, message);
        }
    }

    /** Makes the next call to this path answer, as a busy proxy might, a page that is not JSON. */
    public static void garbleNext(String path) {
        failNext(path, GARBLED);
    }

    // ---------------------------------------------------------------- state

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        Properties p = System.getProperties();
        synchronized (p) {
            Map<String, Object> s = (Map<String, Object>) p.get(STATE);
            if (s == null) {
                s = new HashMap<>();
                s.put("users", new ArrayList<Map<String, String>>());
                s.put("codes", new HashMap<String, String>());
                s.put("wxCodes", new HashMap<String, String>());
                s.put("orders", new ArrayList<Map<String, Object>>());
                s.put("uploads", new ArrayList<byte[]>());
                s.put("fails", new HashMap<String, String>());
                s.put("seq", new int[1]);
                p.put(STATE, s);
            }
            return s;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> users() {
        return (List<Map<String, String>>) state().get("users");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> codes() {
        return (Map<String, String>) state().get("codes");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> wxCodes() {
        return (Map<String, String>) state().get("wxCodes");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> orders() {
        return (List<Map<String, Object>>) state().get("orders");
    }

    @SuppressWarnings("unchecked")
    private static List<byte[]> uploadList() {
        return (List<byte[]>) state().get("uploads");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> fails() {
        return (Map<String, String>) state().get("fails");
    }

    private static int nextId() {
        int[] seq = (int[]) state().get("seq");
        return ++seq[0];
    }

    private static Map<String, String> userBy(String key, String value) {
        for (Map<String, String> u : users()) {
            if (value != null && !value.isEmpty() && value.equals(u.get(key))) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> orderBy(String idOrNo) {
        for (Map<String, Object> o : orders()) {
            if (o.get("OrderID").equals(idOrNo) || o.get("OrderNo").equals(idOrNo)) {
                return o;
            }
        }
        return null;
    }

    private static Map<String, Object> known(String idOrNo) {
        Map<String, Object> o = orderBy(idOrNo);
        if (o == null) {
            throw new IllegalArgumentException("no order " + idOrNo);
        }
        return o;
    }

    private static Map<String, String> newUser(String mobile, String pwd) {
        Map<String, String> u = new HashMap<>();
        u.put("UserId", String.valueOf(nextId()));
        u.put("Mobile", mobile);
        u.put("Pwd", pwd);
        u.put("member_nick_name", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
        for (String key : new String[] {"Provice", "City", "County", "Street", "Address"}) {
            u.put(key, "");
        }
        users().add(u);
        return u;
    }

    /** True (and the code is used up) when code is the one last sent to mobile. */
    private static boolean useCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(codes().get(mobile))) {
            return false;
        }
        codes().remove(mobile);
        return true;
    }

    /** Moves the WXKey / qqkey the request carries onto this user. */
    private static void bind(Map<String, String> u, Map<String, String> p) {
        for (String key : new String[] {"WXKey", "qqkey"}) {
            String value = str(p, key);
            if (!value.isEmpty()) {
                for (Map<String, String> other : users()) {
                    if (value.equals(other.get(key))) {
                        other.remove(key);
                    }
                }
                u.put(key, value);
            }
        }
    }

    // ---------------------------------------------------------------- http

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, String> p = session.getParms();
            String path = session.getUri().substring(1);
            JSONObject answer;
            synchronized (state()) {
                if (GARBLED.equals(fails().get(path))) {
                    fails().remove(path);
                    return newFixedLengthResponse(Response.Status.OK, MIME_HTML, GARBLED);
                }
                answer = answer(path, p, files);
            }
            if (answer == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private static JSONObject answer(String path, Map<String, String> p, Map<String, String> files) throws Exception {
        Map<String, String> u;
        Map<String, Object> o;
        String fail = fails().remove(path);
        if (fail != null) {
            // the app's server tells an error by statusCode and message, the coupon-posts API by "error"
            return reply(0, fail).put("error", fail);
        }
        switch (path) {
            case "getcode": {
                String mobile = str(p, "mobile");
                String flag = str(p, "flag");
                if (!mobile.matches("1\\d{10}")) {
                    return reply(0, "请输入正确的手机号码");
                } else if (flag.equals("1") && userBy("Mobile", mobile) == null) {
                    return reply(0, "该手机号还未注册");
                } else if (flag.equals("2") && userBy("Mobile", mobile) != null) {
                    return reply(0, "该手机号已注册");
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes().put(mobile, code);
                System.out.println("[SMS to " + mobile + "] 验证码: " + code);
                return reply(1, "验证码已发送");
            }
            case "signin": {
                String mobile = str(p, "Mob");
                if (!mobile.matches("1\\d{10}")) {
                    return reply(-1, "请输入正确的手机号码");
                } else if (userBy("Mobile", mobile) != null) {
                    return reply(-1, "该手机号已注册");
                } else if (str(p, "Pwd").isEmpty()) {
                    return reply(-1, "请输入登录密码");
                } else if (!useCode(mobile, str(p, "Code"))) {
                    return reply(-1, "验证码错误");
                }
                u = newUser(mobile, str(p, "Pwd"));
                bind(u, p);
                return reply(1, "注册成功").put("data", userData(u));
            }
            case "login":
                u = userBy("Mobile", str(p, "username"));
                if (u == null || !u.get("Pwd").equals(str(p, "pwd"))) {
                    return reply(0, "用户名或密码错误");
                }
                return reply(1, "登录成功").put("data", userData(u));
            case "reset_pwd":
                u = userBy("Mobile", str(p, "Mob"));
                if (u == null) {
                    return reply(-1, "该手机号还未注册");
                } else if (str(p, "Pwd").isEmpty()) {
                    return reply(-1, "请输入登录密码");
                } else if (!useCode(u.get("Mobile"), str(p, "Code"))) {
                    return reply(-1, "验证码错误");
                }
                u.put("Pwd", str(p, "Pwd"));
                return reply(1, "密码已重置");
            case "bound_mobile":
                u = userBy("Mobile", str(p, "Mob"));
                if (u == null) {
                    return reply(0, "该手机号还未注册");
                } else if (str(p, "WXKey").isEmpty() && str(p, "qqkey").isEmpty()) {
                    return reply(-1, "缺少要绑定的账号");
                } else if (!useCode(u.get("Mobile"), str(p, "Code"))) {
                    return reply(-1, "验证码错误");
                }
                bind(u, p);
                return reply(1, "绑定成功").put("data", userData(u));
            case "qq_login":
            case "wx_login": {
                String key = path.equals("qq_login") ? "qqkey" : "WXKey";
                u = userBy(key, str(p, key));
                if (u == null) {
                    return reply(0, "请先绑定手机号");
                }
                return reply(1, "登录成功").put("data", userData(u));
            }
            case "edit_usrname":
                u = userBy("UserId", str(p, "UserID"));
                if (u == null) {
                    return reply(0, "请先登录");
                } else if (str(p, "Name").trim().isEmpty()) {
                    return reply(0, "用户名不能为空");
                }
                u.put("member_nick_name", str(p, "Name").trim());
                return reply(1, "修改成功");
            case "modify_phone": {
                u = userBy("UserId", str(p, "userid"));
                String mobile = str(p, "Mob");
                if (u == null) {
                    return reply(0, "请先登录");
                } else if (!u.get("Pwd").equals(str(p, "Pwd"))) {
                    return reply(0, "密码错误");
                } else if (userBy("Mobile", mobile) != null) {
                    return reply(0, "该手机号已注册");
                } else if (!useCode(mobile, str(p, "Code"))) {
                    return reply(0, "验证码错误");
                }
                u.put("Mobile", mobile);
                return reply(1, "手机号已修改");
            }
            case "modify_adr":
                u = userBy("UserId", str(p, "userid"));
                if (u == null) {
                    return reply(0, "请先登录");
                }
                // the app URL-encodes each value once more before the form encoding
                String[][] fields = {{"provice", "Provice"}, {"city", "City"}, {"county", "County"},
                        {"street", "Street"}, {"address", "Address"}};
                for (String[] f : fields) {
                    u.put(f[1], URLDecoder.decode(str(p, f[0]), "UTF-8"));
                }
                return reply(1, "地址已保存");
            case "get_usr_info": {
                u = userBy("UserId", str(p, "userid"));
                if (u == null) {
                    return reply(0, "用户不存在");
                }
                JSONObject info = new JSONObject().put("UserID", u.get("UserId"));
                for (String key : new String[] {"Mobile", "member_nick_name", "Provice", "City", "County", "Street", "Address"}) {
                    info.put(key, u.get(key));
                }
                return reply(1, "").put("data", new JSONArray().put(info));
            }
            case "get_task":
                return reply(1, "").put("data", new JSONArray(resource("doors.json")));
            case "get_coupon": {
                int price = str(p, "installPrice").matches("\\d+") ? Integer.parseInt(str(p, "installPrice")) : 0;
                return reply(1, "").put("coupon", price >= 1000 ? 50 : 0);
            }
            case "save_task":
                return saveTask(p);
            case "order_list": {
                JSONArray list = new JSONArray();
                for (int i = orders().size() - 1; i >= 0; i--) {
                    o = orders().get(i);
                    String state = str(p, "orderstatus");
                    if (o.get("UserId").equals(str(p, "userid"))
                            && (state.isEmpty() || state.equals(String.valueOf(o.get("OrderStatus"))))) {
                        list.put(new JSONObject(o));
                    }
                }
                return reply(1, "").put("data", list);
            }
            case "get_order_detail":
                o = orderBy(str(p, "OrderID"));
                if (o == null) {
                    return reply(0, "订单不存在");
                }
                return reply(1, "").put("data", new JSONObject(o));
            case "confirm_order":
                return changeState(str(p, "OrderNo"), "2", 7, "已确认完成");
            case "order_cancel":
                return changeState(str(p, "OrderID"), "01", 4, "订单已取消");
            case "order_delete":
                o = orderBy(str(p, "OrderID"));
                if (o == null) {
                    return reply(0, "订单不存在");
                }
                orders().remove(o);
                return reply(1, "订单已删除");
            case "get_activity":
                return reply(1, "").put("data", new JSONArray(resource("activities.json")));
            case "getposts":
                return new JSONObject().put("error", "").put("posts", new JSONArray(resource("posts.json")));
            case "api-ydz_areas.html":
                return new JSONObject().put("errcode", 0).put("data", new JSONArray(resource("areas.json")));
            case "wx_access_token": {
                // Any code from issueWeChatCode works here once, with no time limit and no check
                // of the appid, secret or grant_type that WeChat's own exchange requires.
                String openid = wxCodes().remove(str(p, "code"));
                if (openid == null) {
                    return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
                }
                // Unlike WeChat's answer, this one carries no refresh_token.
                return new JSONObject().put("access_token", "ACCESS" + hex(16)).put("expires_in", 7200)
                        .put("openid", openid).put("scope", "snsapi_userinfo");
            }
            case "wx_prepay":
                return prepay(str(p, "osn"));
            case "upload_audio":
                if (files.get("file") == null) {
                    return reply(0, "没有收到文件");
                }
                uploadList().add(Files.readAllBytes(Paths.get(files.get("file"))));
                return reply(1, "上传成功");
            default:
                return null;
        }
    }

    /** A new order in state 0 from the task TaskActivity sends; statusCode is its order number. */
    private static JSONObject saveTask(Map<String, String> p) throws Exception {
        Map<String, String> u = userBy("UserId", str(p, "userid"));
        if (u == null) {
            return reply(0, "请先登录").put("statusCode", "0");
        }
        JSONObject task;
        try {
            task = new JSONObject(str(p, "json"));
        } catch (Exception e) {
            return reply(0, "任务信息有误").put("statusCode", "0");
        }
        JSONArray doors = task.optJSONArray("doors");
        List<Object> doorInfos = new ArrayList<>();
        for (int i = 0; doors != null && i < doors.length(); i++) {
            JSONObject door = doors.optJSONObject(i);
            JSONArray subDoors = door.optJSONArray("List");
            List<Object> lists = new ArrayList<>();
            for (int j = 0; subDoors != null && j < subDoors.length(); j++) {
                JSONObject sub = subDoors.optJSONObject(j);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("DoorType", sub.optString("TaskItem"));
                info.put("DoorNum", sub.optInt("TaskNum"));
                info.put("DoorPrice", sub.optInt("DoorPrice"));
                info.put("Floor", sub.optInt("floor", 1));
                info.put("FloorPrice", sub.optInt("floorPrice"));
                info.put("FillPrice", sub.optInt("FillPrice"));
                info.put("ChaiJiuPrice", sub.optInt("ChaiJiuPrice"));
                info.put("ChaiQiangPrice", sub.optInt("ChaiQiangPrice"));
                info.put("ChaiQiangLength", sub.optInt("ChaiQiangPrice") > 0 ? sub.optString("ChaiQiangLength") : "");
                lists.add(info);
            }
            if (!lists.isEmpty()) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("Title", door.optString("TaskItem"));
                info.put("DoorPrice", door.optInt("DoorPrice"));
                info.put("Lists", lists);
                doorInfos.add(info);
            }
        }
        if (doorInfos.isEmpty()) {
            return reply(0, "请先添加需要安装的门").put("statusCode", "0");
        }
        int id = nextId();
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("OrderID", String.valueOf(id));
        o.put("OrderNo", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id));
        o.put("UserId", u.get("UserId"));
        o.put("OrderStatus", 0);
        o.put("InstallName", task.optString("InstallName"));
        o.put("LinkPhone", task.optString("mobile"));
        o.put("InstallAddr", task.optString("addr"));
        o.put("InstallDate", task.optString("time"));
        o.put("Remark", task.optString("remark"));
        o.put("Transport", task.optInt("transport"));
        o.put("TransportBegin", task.optString("start"));
        o.put("TransportEnd", task.optString("end"));
        o.put("TransportPrice", task.optInt("trasport_fee"));
        o.put("InstallPrice", task.optInt("InstallPrice"));
        o.put("couponPrice", task.optInt("couponPrice"));
        o.put("CouponPrice", task.optInt("couponPrice"));
        o.put("JgNo", "");
        o.put("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        o.put("DoorInfos", doorInfos);
        orders().add(o);
        return reply(0, "任务发布成功").put("statusCode", o.get("OrderNo"));
    }

    private static JSONObject changeState(String order, String from, int to, String message) throws Exception {
        Map<String, Object> o = orderBy(order);
        if (o == null) {
            return reply(0, "订单不存在");
        } else if (!from.contains(String.valueOf(o.get("OrderStatus")))) {
            return reply(0, "订单当前状态不能这样操作");
        }
        o.put("OrderStatus", to);
        return reply(1, message);
    }

    /** WeChat's unified order, as the app's server hands it on: the parameters for a PayReq. */
    private static JSONObject prepay(String osn) throws Exception {
        Map<String, Object> o = orderBy(osn);
        if (o == null || !o.get("OrderNo").equals(osn) || !o.get("OrderStatus").equals(0)) {
            return reply(0, "订单不存在或已支付");
        }
        Map<String, String> req = new TreeMap<>();
        req.put("appid", APP_ID);
        req.put("partnerid", "1900000109");
        req.put("prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + hex(8));
        req.put("package", "Sign=WXPay");
        req.put("noncestr", hex(16));
        req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : req.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        // The signature is keyed with the order number here, whereas WeChat Pay signs these sorted
        // parameters with the merchant's API key.
        sb.append("key=").append(osn);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        JSONObject data = new JSONObject(req).put("sign", String.format("%032X", new BigInteger(1, md5)));
        return reply(1, "").put("data", data);
    }

    // ---------------------------------------------------------------- json

    private static JSONObject reply(int statusCode, String message) throws Exception {
        return new JSONObject().put("statusCode", statusCode).put("message", message);
    }

    private static JSONObject userData(Map<String, String> u) throws Exception {
        return new JSONObject().put("UserId", u.get("UserId")).put("Mobile", u.get("Mobile"))
                .put("member_nick_name", u.get("member_nick_name"));
    }

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = AppServer.class.getClassLoader().getResourceAsStream("stub/server/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
