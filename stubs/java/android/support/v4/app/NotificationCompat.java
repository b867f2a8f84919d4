/*
 * Wraps the framework Notification.Builder; unlike the support library, whose Builder(Context)
 * creates no channel, this constructor creates the "default" channel on every call and builds into
 * it.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's android.support.v4.app.NotificationCompat: its Builder builds
 * a framework Notification. From API 26 (the host runs API 35) a notification is only shown in a
 * channel, so the Builder creates one channel, "default", and builds into it.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "default");
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
