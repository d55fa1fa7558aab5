/*
 * Stand-in: builds the notification that fgs put together in a t.b, through support-compat's
 * NotificationCompat.Builder.
 */
package android.support.v4.app;

import android.app.Notification;

public class u {

    private final t.b builder;

    public u(t.b builder) {
        this.builder = builder;
    }

    /** Builds the notification. */
    public Notification a() {
        final NotificationCompat.Builder compat = new NotificationCompat.Builder(builder.a, builder.channelId)
                .setContentTitle(builder.title)
                .setSmallIcon(builder.N.icon)
                .setLargeIcon(builder.i)
                .setContentIntent(builder.f)
                .setOngoing((builder.N.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (final t.a action : builder.b) {
            compat.addAction(0, action.title, action.intent);
        }
        return compat.build();
    }
}
