/*
 * Runs a foreground service controlled entirely through intent actions sent to onStartCommand. The
 * startforeground action builds an ongoing notification that reopens MainActivity and has a Stop
 * playback button; that button sends the play action back to this service, then the service calls
 * startForeground. The play action performs a click on the R.id.TD view of App.activity, so it
 * needs that activity to be set. The stopforeground action, which App's trial countdown sends on
 * expiry, removes the notification and stops the service. The prev and next actions only log.
 */
package com.zalvafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Button;

import com.zalvafen.tanpura.trial.R;

public class fgs extends Service {

    private static boolean foregroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Only start and stop change the service state. prev and
        // next only log.
        // A sticky restart brings no intent and changes nothing.
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.getAction().equals("com.zalvafen.fgs.action.action.startforeground")) {
            Log.i("BGFGSERVE", "Received Start Foreground Intent ");
            // Tapping the notification opens MainActivity in a new, cleared task with the main
            // action.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("com.zalvafen.fgs.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // All three service PendingIntents use request code 0 and flags 0 but stay distinct,
            // because their actions differ.
            Intent previousIntent = new Intent(this, fgs.class);
            previousIntent.setAction("com.zalvafen.fgs.action.action.prev");
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);

            // Despite its name, stopIntent carries the play action, which the branch below treats
            // as stop and which backs the Stop playback button.
            Intent stopIntent = new Intent(this, fgs.class);
            stopIntent.setAction("com.zalvafen.fgs.action.action.play");
            PendingIntent pstopIntent = PendingIntent.getService(this, 0,
                    stopIntent, 0);

            Intent playIntent = new Intent(this, fgs.class);
            playIntent.setAction("com.zalvafen.fgs.action.action.next");
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);

            NotificationCompat.Builder builder;
            // Android 8.0 and later require a notification channel, so one is created with its
            // sound turned off and the builder is tied to it; re-creating an existing id does not
            // change its sound setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "BT4ID";
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(channelId, "channelname", NotificationManager.IMPORTANCE_DEFAULT);
                // Comment this line to enable notification sound
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
            } else {
                builder = new NotificationCompat.Builder(getApplicationContext());
            }
            builder.setContentTitle("Zalvafen Tanpura");
            builder.setSmallIcon(R.drawable.ic_launcher);
            // The launcher icon is first scaled to 64x64. Below Android 8.1 it is shrunk further
            // to fit the compat large-icon limits, keeping its aspect ratio. For example, with a
            // 48x48 limit, ratio = min(48/64, 48/64) = 0.75, which gives 48x48. Math.max(1, …)
            // keeps the division away from zero.
            Bitmap bMap = Bitmap.createScaledBitmap(icon, 64, 64, false);
            if (bMap != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                final Resources res = builder.mContext.getResources();
                final int width = res.getDimensionPixelSize(android.support.compat.R.dimen.compat_notification_large_icon_max_width);
                final int height = res.getDimensionPixelSize(android.support.compat.R.dimen.compat_notification_large_icon_max_height);
                final int curWidth = bMap.getWidth();
                final int curHeight = bMap.getHeight();
                if (curWidth > width || curHeight > height) {
                    final double ratio = Math.min((double) width / Math.max(1, curWidth),
                            (double) height / Math.max(1, curHeight));
                    bMap = Bitmap.createScaledBitmap(bMap,
                            (int) Math.ceil(curWidth * ratio),
                            (int) Math.ceil(curHeight * ratio),
                            true);
                }
            }
            builder.setLargeIcon(bMap);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.addAction(0, "Stop playback", pstopIntent);
            Notification notification = builder.build();

            // 101 is the notification id; startForeground shows the notification and moves the
            // service into the foreground.
            startForeground(101,
                    notification);
        } else if (intent.getAction().equals(
                "com.zalvafen.fgs.action.action.prev")) {
            Log.i("BGFGSERVE", "Clicked Previous");
        } else if (intent.getAction().equals("com.zalvafen.fgs.action.action.play")) {
            // Passes the notification's Stop playback press to the UI by clicking the TD view on
            // the current activity.
            Log.i("BGFGSERVE", "Clicked stop");
            ((Button)(App.activity.findViewById(R.id.TD))).performClick();
        } else if (intent.getAction().equals(
                "com.zalvafen.fgs.action.action.next")) {
            Log.i("BGFGSERVE", "Clicked Next");
        } else if (intent.getAction().equals(
                "com.zalvafen.fgs.action.action.stopforeground")) {
            Log.i("BGFGSERVE", "Received Stop Foreground Intent");
            // Passing true also removes the notification before the service stops itself.
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY lets the system recreate the service after it is killed and call this
        // method with a null intent, which the check at the top ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BGFGSERVE", "Service onDestroy");
    }
}
