// Stand-in for android.support.v7.app.NotificationCompat (Android support library appcompat-v7).
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /**
     * The platform builder does the work; its setters chain as the support ones do.
     */
    public static class Builder extends Notification.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
