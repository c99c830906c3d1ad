package cn.garnemex.lss.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Utils {

    /**
     * Opens the dialler with the number filled in; the user still places the call.
     */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // Starting an activity from a context that is not an activity needs a new task, or Android
        // refuses.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showCenterToast(Context context, String msg, int duration) {
        Toast toast = Toast.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Hides the soft keyboard of the activity's focused view; other contexts have none to hide.
     */
    public static void hiddenSoftBorad(Context context) {
        if (context instanceof Activity) {
            View focus = ((Activity) context).getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    public static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel: 10dp at density 1.5 gives 15, and 3dp gives 5 (4.5 + 0.5).
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Seconds as "mm:ss", e.g. 65 gives "01:05".
     */
    public static String secToTime(int sec) {
        // Minutes go past 59 without carrying into hours: 3725 gives "62:05".
        return String.format("%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * A short message at the bottom of the screen, as Snackbar shows it: duration 0 is long, -1 is
     * short.
     */
    public static void showSnack(View view, String msg, int duration) {
        // Any duration other than -1, including 0 and positive values, shows long.
        Toast.makeText(view.getContext(), msg, duration == -1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }
}
