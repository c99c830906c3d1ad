// Stand-in for android.support.v7.app.AlertDialog (Android support library appcompat-v7).
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    /**
     * The platform builder does the work: titles, messages, buttons and show().
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        /**
         * create() gives the platform AlertDialog here, not this class as in appcompat.
         */
        public Builder(Context context) {
            super(context);
        }
    }
}
