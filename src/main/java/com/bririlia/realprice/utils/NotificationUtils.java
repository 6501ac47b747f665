/*
 * Turns a push Notification into a system notification that opens MainActivity with extras. The
 * numeric "type" entry in notification.data chooses between two layouts, the personalized match
 * report and the updated match report. Any other type, or a payload that fails to parse, shows
 * nothing, but the shown event is still logged.
 */
package com.bririlia.realprice.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Notification;
import com.bririlia.realprice.common.utils.LogUtils;

public class NotificationUtils
{
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Both notification types are posted on this one channel.
     */
    private static final String CHANNEL_ID = "channel";

    /**
     * The intent extra keys set below; whoever handles MainActivity's intent must read the same
     * keys.
     */
    public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Compared with the parsed "type" value from the payload.
     */
    public static final int TYPE_NOTIFY_PERSONALIZED_MATCH_REPORT = 2;
    public static final String EXTRA_PERSONALIZED_MATCH_REPORT = "notification_personalized_match_report";

    // 更新了配對報告
    public static final int TYPE_NOTIFY_MATCH_REPORT_UPDATED = 3;

    public static void show(Context context, Notification notification)
    {
        // Logged before the payload is checked, so a push that ends up showing nothing is still
        // counted.
        LogEvent.onPushNotificationShown(context);

        // Notifications need a channel from Android O on. Creating it again on later calls reuses
        // the same channel ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "推播通知", importance
            );
            channel.setDescription("推播通知");
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // A random number from 0 to 9999, used as both the PendingIntent request code and the
        // notification id. Example: Math.random() = 0.12345 gives 1234. Different codes keep
        // FLAG_UPDATE_CURRENT from rewriting another notification's extras; an equal number would
        // replace that notification.
        int requestCode = (int) (Math.random() * 10000.0);

        try {
            // A missing or non-numeric type makes parseInt throw NumberFormatException, which the
            // catch below logs.
            int type = Integer.parseInt(notification.data.get("type"));
            if(TYPE_NOTIFY_PERSONALIZED_MATCH_REPORT == type) {
                // Create an explicit intent for an Activity in your app.
                String title = notification.data.get("title");
                String content = notification.data.get("content");
                String projects = notification.data.get("projects");
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra(EXTRA_NOTIFICATION_TYPE, type);
                intent.putExtra(EXTRA_NOTIFICATION_ID, notification.id);
                intent.putExtra(EXTRA_PERSONALIZED_MATCH_REPORT, projects);
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TASK ends the existing task so MainActivity starts fresh.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_IMMUTABLE is added only from API 23, the first level where it exists.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, requestCode, intent,
                        Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Auto-cancel removes the notification once it is tapped.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(requestCode, builder.build());
            }
            else if(TYPE_NOTIFY_MATCH_REPORT_UPDATED == type) {
                String title = notification.data.get("title");
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra(EXTRA_NOTIFICATION_TYPE, type);
                intent.putExtra(EXTRA_NOTIFICATION_ID, notification.id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, requestCode, intent,
                        Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT
                );

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(title)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(requestCode, builder.build());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "exception", e);
        }
    }
}
