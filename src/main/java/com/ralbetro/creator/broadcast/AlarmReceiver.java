/*
 * Broadcast receiver that posts a high-priority notification, which opens MainActivity when
 * tapped. onReceive stores the incoming context in the context field, and createChannel then uses
 * it to register notification channel "2" before the notification is built. A notification is
 * posted only when createChannel returns an id, which happens only on API 26 and above.
 */
package com.ralbetro.creator.broadcast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.MainActivity;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Set on each onReceive and read by createChannel, so calling createChannel before any
     * broadcast has arrived finds it null.
     */
    public Context context;

    /**
     * Returns the given id after registering the channel on API 26+, and null below that, where
     * channels do not exist. Registering the same id again does not add a second channel.
     */
    public final String createChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    id,
                    name,
                    importance
            );
            notificationManager.createNotificationChannel(channel);

            return id;
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0; every alarm reuses the same PendingIntent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // 24
            channelId = createChannel("2", "redBag", NotificationManager.IMPORTANCE_HIGH);
        }

        if (channelId == null) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle("通知")
                .setContentText("抢红包啦！")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 高优先级
                .setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Because the id is fixed at 100, each new alarm replaces the previous notification from
        // this receiver instead of stacking.
        notificationManagerCompat.notify(100, builder.build());
    }
}
