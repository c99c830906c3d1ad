/*
 * Handles callbacks that the push SDK delivers as broadcasts, choosing a branch by the integer
 * "action" extra. For a pass-through message it first acknowledges it with
 * PushManager.sendFeedbackMessage. If the message carries a payload, it posts a notification whose
 * text is that payload and whose tap opens MessageActivity, then appends the text to the static
 * payloadData buffer. The client-id, feedback-receipt, online-state and tag-result callbacks are
 * only logged. payloadData is the only state kept between calls.
 */
package cn.garnemex.lss.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import cn.garnemex.lss.aty.MessageActivity;
import cn.garnemex.lss.custom.R;
import cn.garnemex.lss.utils.LogUtils;

import com.igexin.sdk.PushManager;

/**
 * 继承自 BroadcastReceiver
 * 接收个推 SDK 的回调，收到透传消息后在此弹出通知
 */
public class PushDemoReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance and lasts as long as the process. Each
     * pass-through message with a payload appends its text and a "\n", and nothing here clears it.
     * For example, messages "a" then "b" leave "a\nb\n".
     */
    public static StringBuilder payloadData = new StringBuilder();

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // getInt returns 0 when "action" is missing, and 0 falls to the default branch, which does
        // nothing.
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

        /*
         * action 区分回调类型：
         * 10001 透传消息，10002 clientid，10006 第三方回执，10007 在线状态，10009 设置标签结果
         */
        switch (bundle.getInt("action")) {

            // 透传消息，负责弹出通知
            case 10001:
                // 获取透传数据
                String cid = bundle.getString("clientid");
                // The payload can be null. The feedback call below still runs, but the
                // notification and buffering are skipped.
                byte[] payload = bundle.getByteArray("payload");
                // taskid和 messageid是下发透传消息时通过API接口传入的，
                // 用作第三方向个推回执调用sendFeedbackMessage方法时的参数
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                // taskid and messageid come straight from the bundle. Only the boolean result is
                // used, and it is only logged.
                boolean result = PushManager.getInstance().sendFeedbackMessage(context,
                        taskid, messageid, 90001);
                Log.d("GetuiSdkDemo", "第三方回执接口调用" + (result ? "成功" : "失败"));
                if (payload != null) {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String data = new String(payload);
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    Intent i = new Intent(context, MessageActivity.class);
                    // NEW_TASK is needed because the activity is started from a receiver context,
                    // not from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 and flags 0 make each notification match the same
                    // PendingIntent. The intent carries no extras, so every notification opens
                    // MessageActivity the same way.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

                    builder.setSmallIcon(R.drawable.ic_notify)
                            .setAutoCancel(true)
                            .setContentTitle("刘叔叔")
                            .setContentText(data)
                            .setContentIntent(pendingIntent);

                    Notification notification = builder.build();
                    //  设置默认声音和震动
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.defaults = Notification.DEFAULT_ALL;
                    // The fixed id 1 makes each new message replace the previous notification
                    // instead of adding another.
                    nm.notify(1, notification);

                    Log.d("GetuiSdkDemo", "receiver payload : " + data);
                    payloadData.append(data);
                    payloadData.append("\n");
                }
                break;
            case 10002:
                // cid reuses the variable declared under case 10001, because all cases share the
                // switch's scope.
                cid = bundle.getString("clientid");
                LogUtils.i("TAG", cid);
                break;

            case 10006:
                String appid = bundle.getString("appid");
                String actionid = bundle.getString("actionid");
                // getLong gives 0 if "timestamp" is absent.
                long timestamp = bundle.getLong("timestamp");
                Log.d("THIRDPART_FEEDBACK", "appid = " + appid);
                Log.d("THIRDPART_FEEDBACK", "taskid = " + bundle.getString("taskid"));
                Log.d("THIRDPART_FEEDBACK", "actionid = " + actionid);
                Log.d("THIRDPART_FEEDBACK", "result = " + bundle.getString("result"));
                Log.d("THIRDPART_FEEDBACK", "timestamp = " + timestamp);
                break;

            case 10007:
                boolean online = bundle.getBoolean("onlineState");
                Log.d("GetuiSdkDemo", "online = " + online);
                break;

            case 10009:
                String sn = bundle.getString("sn");
                String code = bundle.getString("code");
                String text = "设置标签失败, 未知异常";
                // The result code arrives as a string and is parsed to pick the text. A code not
                // listed keeps the unknown-error text set above. For example, "20003" selects the
                // duplicate-tag text, while "20007" keeps the default.
                switch (Integer.valueOf(code)) {
                    case 0:
                        text = "设置标签成功";
                        break;

                    case 20001:
                        text = "设置标签失败, tag数量过大, 最大不能超过200个";
                        break;

                    case 20002:
                        text = "设置标签失败, 频率过快, 两次间隔应大于1s";
                        break;

                    case 20003:
                        text = "设置标签失败, 标签重复";
                        break;

                    case 20004:
                        text = "设置标签失败, 服务未初始化成功";
                        break;

                    case 20005:
                        text = "设置标签失败, 未知异常";
                        break;

                    case 20006:
                        text = "设置标签失败, tag 为空";
                        break;

                    case 20008:
                        text = "还未登陆成功";
                        break;

                    case 20009:
                        text = "该应用已经在黑名单中,请联系售后支持!";
                        break;
                    case 20010:
                        text = "已存 tag 超过限制";
                        break;

                    default:
                        break;
                }

                // The raw code and the chosen text are logged separately, so codes without a case
                // can still be traced.
                Log.d("GetuiSdkDemo", "settag result sn = " + sn + ", code = " + code);
                Log.d("GetuiSdkDemo", "settag result sn = " + text);
                break;
            default:
                break;
        }
    }
}
