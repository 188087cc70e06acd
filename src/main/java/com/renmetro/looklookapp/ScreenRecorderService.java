/*
 * Runs as a foreground service while a recording lasts. A plain start posts a low-importance
 * notification with a Stop button. That button starts the service again with action "stop", which
 * broadcasts the stop inside the app and takes the service down.
 */
package com.renmetro.looklookapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keeps the app in the foreground while the screen is recorded. Its notification's stop action
 * comes back here and is sent on to MainActivity as the in-app broadcast "ScreenRecorderService".
 */
public class ScreenRecorderService extends Service {
    private static final String CHANNEL_ID = "ScreenRecorderService";
    private static final String ACTION_STOP = "stop";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the plain start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Intent broadcast = new Intent("ScreenRecorderService");
            // The "action" extra must be "stop": AppTest shows that the same broadcast without it
            // reaches JavaScript as nothing.
            broadcast.putExtra("action", ACTION_STOP);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Creating a channel whose ID already exists does not add a second one, so every plain
        // start may run this.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stopIntent = PendingIntent.getService(this, 0,
                new Intent(this, ScreenRecorderService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Recording the screen")
                .addAction(new Notification.Action.Builder(null, "Stop", stopIntent).build())
                .build();
        // The notification ID stays at 1, so a repeated start replaces the notification rather
        // than adding another.
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
