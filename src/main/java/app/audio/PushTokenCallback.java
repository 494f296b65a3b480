/*
 * Handles completion of a task and answers a Flutter method call with a map describing
 * push-notification state. When task.h() is false, it returns an error with code "fcm". Otherwise
 * it sends one map holding: task.f() as fcm_token, the installation id, whether notifications can
 * be shown, two stored preference flags, whether the stored session tag matches a SHA-256 hex of
 * the current tag, and the stored generation.
 */
package app.audio;

import app.security.storage.SecureStorageHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.company.waba_crm.MainActivity;

import d1.c_2;
import d1.n_2;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.MethodChannel;

public final class PushTokenCallback implements c_2 {
    public final MethodChannel.Result callback;
    public final SecureStorageHelper storageHelper;
    public final String installationId;
    public final SharedPreferences preferences;
    public final JSONObject sessionInfo;
    public final String sessionTag;

    public PushTokenCallback(MethodChannel.Result callback, String installationId, SecureStorageHelper storageHelper, SharedPreferences preferences, JSONObject sessionInfo, String sessionTag) {
        this.callback = callback;
        this.installationId = installationId;
        this.storageHelper = storageHelper;
        this.preferences = preferences;
        this.sessionInfo = sessionInfo;
        this.sessionTag = sessionTag;
    }

    @Override
    public final void g(n_2 task) {
        boolean successful = task.h();
        MethodChannel.Result methodResult = this.callback;
        if (!successful) {
            methodResult.error("fcm", "Не удалось подключиться к Google. Проверьте интернет и сервисы Google Play.", null);
            return;
        }

        Object result = task.f();

        Pair tokenPair = new Pair("fcm_token", result);
        Pair installationPair = new Pair("installation_id", this.installationId);
        // storageHelper.first must be a MainActivity; any other type fails this cast with
        // ClassCastException.
        MainActivity context = (MainActivity) this.storageHelper.first;

        boolean isEnabled = false;
        // From API 33 the POST_NOTIFICATIONS runtime permission must be granted first. Older
        // versions have no such permission, so only the app-wide switch is checked.
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            boolean areEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (areEnabled) {
                // Notification channels exist only from API 26. Below that, the app-wide switch
                // alone decides.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager mgr = context.getSystemService(NotificationManager.class);
                    NotificationChannel channel = ChatNotificationChannel.find(mgr);
                    // A missing channel counts as enabled; only IMPORTANCE_NONE turns it off.
                    if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        isEnabled = false;
                    } else {
                        isEnabled = true;
                    }
                } else {
                    isEnabled = true;
                }
            }
        }

        Pair enabledPair = new Pair("enabled", isEnabled);

        SharedPreferences preferences = this.preferences;
        // Unstored flags fall back to defaults: previews to true, and asked (read below) to false.
        boolean previews = preferences.getBoolean("previews", true);
        Pair previewsPair = new Pair("previews", previews);

        JSONObject sessionInfo = this.sessionInfo;
        // If sessionInfo is null, null is compared with the hash. A missing key gives "" from
        // optString, so has_session is true only when a stored tag equals the hash.
        boolean equal = Objects.equals(sessionInfo != null ? sessionInfo.optString("session_tag") : null,
                SecureStorageHelper.sha256Hex(this.sessionTag));

        Pair sessionPair = new Pair("has_session", equal);

        // Likewise, generation is null without sessionInfo and "" when the key is absent.
        String generation = sessionInfo != null ? sessionInfo.optString("generation") : null;
        Pair generationPair = new Pair("generation", generation);

        boolean asked = preferences.getBoolean("asked", false);
        Pair askedPair = new Pair("asked", asked);

        // All seven keys are distinct, so the map always has seven entries.
        callback.success(MapsKt.mapOf(new Pair[]{tokenPair, installationPair, enabledPair, previewsPair, sessionPair, generationPair, askedPair}));
    }
}
