/*
 * Stand-in: the notification builder that fgs calls under the names t, t.a and t.b. No registry
 * serves classes by these names; u hands the work on to support-compat's NotificationCompat.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class t {

    /** A notification action: its title and the intent it sends. */
    public static class a {
        final CharSequence title;
        final PendingIntent intent;

        public a(CharSequence title, PendingIntent intent) {
            this.title = title;
            this.intent = intent;
        }
    }

    /** The builder: fgs sets the icon and flags on N and fills the other fields directly. */
    public static class b {
        public final Context a;
        public final Notification N = new Notification();
        public Bitmap i;
        public PendingIntent f;
        public final ArrayList<t.a> b = new ArrayList<>();
        final String channelId;
        CharSequence title;

        public b(Context context) {
            this(context, null);
        }

        public b(Context context, String channelId) {
            this.a = context;
            this.channelId = channelId;
        }

        /** Sets the title. */
        public b a(CharSequence title) {
            this.title = title;
            return this;
        }
    }
}
