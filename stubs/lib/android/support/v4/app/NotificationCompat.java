// Stand-in for the support library's NotificationCompat.Builder: builds over the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;
        public PendingIntent mContentIntent;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Auto-cancel on tap. */
        public Builder b() {
            builder.setAutoCancel(true);
            return this;
        }

        /** Default sound and vibration. */
        public Builder a() {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            return this;
        }

        public Notification build() {
            // Only the mContentIntent field sets the content intent here; the support library's
            // builder also offers setContentIntent.
            builder.setContentIntent(mContentIntent);
            return builder.build();
        }
    }
}
