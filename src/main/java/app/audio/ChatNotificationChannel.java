/*
 * Keeps the chat channel's fixed id together with small static steps that build the channel and
 * set its lock-screen, badge, Do Not Disturb and vibration behavior. create only builds the object
 * and nothing here registers it, so a caller builds it, applies the setters and then registers it.
 * find answers null until that has happened. Once a channel is registered, Android keeps most of
 * its settings as the user left them, so these setters take effect when they are applied before
 * the first registration.
 */
package app.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

/** The app's notification channel, built and configured as PushNotifier.showChatNotifications does. */
public final class ChatNotificationChannel {
    /**
     * A different id makes Android treat the channel as new; a channel already stored under the
     * old id stays on the device.
     */
    public static final String CHANNEL_ID = "crm_messages_v1";

    private ChatNotificationChannel() {
    }

    /** The channel, or null when it has not been created yet. */
    public static NotificationChannel find(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel create() {
        return new NotificationChannel(CHANNEL_ID, "Сообщения клиентов", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setPrivateOnLockScreen(NotificationChannel channel) {
        // VISIBILITY_PRIVATE lets the notification appear on a locked screen while hiding its
        // content there.
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }

    public static void showBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void keepDoNotDisturb(NotificationChannel channel) {
        channel.setBypassDnd(false);
    }

    /** On API 26+ the channel, not the notification's DEFAULT_VIBRATE, decides whether chats vibrate. */
    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
