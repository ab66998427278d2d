/*
 * Creates the two notification channels the app posts to when constructed, then hands out
 * Notification.Builder objects already set up for one of them. The general channel carries the
 * ongoing status notification and takes its importance from the status_icon setting. The alarm
 * channel has high importance, vibration and a red light. Notifications from both builders open
 * BatteryMix when tapped. The NotificationManager is fetched once and cached in manager.
 */
package jp.elnedor.battery_mix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class NotificationHelper extends ContextWrapper {
    public static final String CHANNEL_GENERAL_ID = "general"; // 単なるお知らせ用
    public static final String CHANNEL_ALARM_ID = "alarm"; // アラーム用

    /**
     * Filled lazily by getManager; read it only through that method.
     */
    private NotificationManager manager;

    public NotificationHelper(Context context) {
        super(context);

        // status_icon on, or unset, gives IMPORTANCE_LOW, which still shows the icon in the status
        // bar; off gives IMPORTANCE_MIN, which keeps it out of the status bar.
        int importance;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status_icon", true)) {
            importance = NotificationManager.IMPORTANCE_LOW;
        } else {
            importance = NotificationManager.IMPORTANCE_MIN;
        }

        // Channels are created only when missing, so building a helper repeatedly does not
        // recreate them.
        if (getManager().getNotificationChannel(CHANNEL_GENERAL_ID) == null) {
            final NotificationChannel generalChannel = new NotificationChannel(
                    CHANNEL_GENERAL_ID,
                    getString(R.string.notification_channel_general_title),
                    importance
            );
            generalChannel.setDescription(getString(R.string.notification_channel_general_desc));
            generalChannel.enableVibration(false);
            generalChannel.enableLights(false);
            generalChannel.setShowBadge(false);

            getManager().createNotificationChannel(generalChannel);
        } else {
            getManager().getNotificationChannel(CHANNEL_GENERAL_ID).setImportance(importance);
        }

        if (getManager().getNotificationChannel(CHANNEL_ALARM_ID) == null) {
            final NotificationChannel alarmChannel = new NotificationChannel(
                    CHANNEL_ALARM_ID,
                    getString(R.string.notification_channel_alarm_title),
                    NotificationManager.IMPORTANCE_HIGH
            );
            alarmChannel.setDescription(getString(R.string.notification_channel_alarm_desc));
            // The platform reads the pattern as alternating off and on times in milliseconds,
            // starting with off: wait 100, vibrate 500, wait 100, vibrate 500, wait 100.
            alarmChannel.setVibrationPattern(new long[]{100, 500, 100, 500, 100});
            alarmChannel.enableLights(true);
            alarmChannel.setLightColor(Color.RED);
            getManager().createNotificationChannel(alarmChannel);
        }
    }

    // 通常の通知
    public Notification.Builder getGeneralNotification(
    ) {
        // Same as the three-argument form, using the app icon, the app name and the fixed text
        // starting....
        return getGeneralNotification(
                R.drawable.icon,
                getString(R.string.app_name),
                "starting..."
        );
    }
    public Notification.Builder getGeneralNotification(
            int smallIcon,
            String title,
            String content
    ) {
        Notification.Builder builder = getNotificationBuilder(CHANNEL_GENERAL_ID);
        Intent intent = new Intent(getBaseContext(), BatteryMix.class);
        // Both builders use request code 0 with the same intent, so both get the same
        // PendingIntent; FLAG_IMMUTABLE stops receivers from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // setOngoing(true) with setAutoCancel(false) keeps this notification in place when swiped
        // or tapped, unlike the alarm builder.
        return builder
                .setContentTitle(title)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(content)
                .setSmallIcon(smallIcon);
    }

    // アラーム
    public Notification.Builder getAlarmNotification(
            int smallIcon,
            String title,
            String content
    ) {
        Notification.Builder builder = getNotificationBuilder(CHANNEL_ALARM_ID);
        Intent intent = new Intent(getBaseContext(), BatteryMix.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the alarm from the shade once it is tapped; it is not ongoing, so it
        // can also be swiped away.
        return builder
                .setContentTitle(title)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(content)
                .setSmallIcon(smallIcon);
    }

    public Notification.Builder getNotificationBuilder(String channelId) {
        return new Notification.Builder(this, channelId);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
