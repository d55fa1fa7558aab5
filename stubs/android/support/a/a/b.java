/*
 * Stand-in: the two dimension ids that fgs reads under this name, which are support-compat's
 * compat_notification_large_icon_max_width and _height.
 */
package android.support.a.a;

public final class b {
    public static final int compat_notification_large_icon_max_width =
            android.support.compat.R.dimen.compat_notification_large_icon_max_width;
    public static final int compat_notification_large_icon_max_height =
            android.support.compat.R.dimen.compat_notification_large_icon_max_height;
}
