package io.flutter.plugin.editing;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

/** The app's notification channel, built and configured as PushNotifier.showChatNotifications does. */
public final class j_2 {
    public static final String CHANNEL_ID = "crm_messages_v1";

    private j_2() {
    }

    /** The channel's id. */
    public static String j() {
        return CHANNEL_ID;
    }

    /** The channel, or null when it has not been created yet. */
    public static NotificationChannel c(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel b() {
        return new NotificationChannel(CHANNEL_ID, "Сообщения клиентов", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void k(NotificationChannel channel) {
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }

    public static void u(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void w(NotificationChannel channel) {
        channel.setBypassDnd(false);
    }

    /** On API 26+ the channel, not the notification's DEFAULT_VIBRATE, decides whether chats vibrate. */
    public static void x(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
