/*
 * Runs as a foreground service for as long as it is started. Each onStartCommand posts a
 * low-importance notification and calls startForeground, and onDestroy leaves the foreground and
 * removes the notification. It is not restarted after the system kills it, and binding returns
 * null.
 */
package com.tencent.litelivesdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while the screen is captured; TXScreenView starts and stops it.
 */
public class TCScreenRecordService extends Service {
    private static final String CHANNEL_ID = "screen_record";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26; creating one whose id already exists does not add
            // a second.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("Screen recording");
        // The same notification id on every start, so repeated starts update one notification.
        startForeground(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
