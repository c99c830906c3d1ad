/*
 * Forwards info-level log messages to Android's Log, gated by a constant debug flag.
 */
package cn.garnemex.lss.utils;

import android.util.Log;

public class LogUtils {

    private static final boolean isDebug = true;

    public static void  i(String TAG, String msg) {
        if (isDebug) {
            Log.i(TAG,msg);
        }
    }
}
