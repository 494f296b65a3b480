/*
 * Drives MainActivity's push channel through the Dart test helper, which sends a method call and
 * reads back the encoded reply. A reply of one element is a success and a string first element is
 * an error code, such as "push" for bad arguments. The tests share three kinds of state: the
 * SharedPreferences files "crm_push_secret" (encrypted device secret) and "crm_push_ui" (asked
 * flag, previews, dismissed counters), unique WorkManager jobs named after the generation, and the
 * static PushNotifier fields for the active chat. Calls that depend on the secret run after
 * "configure".
 */
package com.company.waba_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.audio.PushNotifier;
import app.security.storage.SecureStorageHelper;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    static final String PUSH = "com.example.crm/push";
    /**
     * Fixture values: a 64-character hex device key and a 32-character hex generation, which
     * configure accepts while "ABC" and "g1" below are refused.
     */
    static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    static final String GEN = "0123456789abcdef0123456789abcdef";
    static final Map<String, Object> CONFIGURE = Map.of("device_key", KEY, "generation", GEN, "session", "s1");

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Looks up the unique work named "crm_push_" + GEN + "_" + kind, for example
     * crm_push_0123456789abcdef0123456789abcdef_token for "token"; get() blocks until WorkManager
     * answers.
     */
    static List<WorkInfo> work(Context context, String kind) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("crm_push_" + GEN + "_" + kind).get();
    }

    @Test
    public void configureRefreshAndClear() throws Exception {
        MainActivity activity = Dart.start(null);
        // A malformed device_key or generation fails with "push" and leaves nothing stored, as the
        // null session read below shows.
        assertEquals("push", Dart.call(activity, PUSH, "configure", Map.of("device_key", "ABC", "generation", GEN)).get(0));
        assertEquals("push", Dart.call(activity, PUSH, "configure", Map.of("device_key", KEY, "generation", "g1")).get(0));
        assertNull(prefs(activity, "crm_push_secret").getString("session", null));

        assertEquals(1, Dart.call(activity, PUSH, "configure", CONFIGURE).size());
        String stored = prefs(activity, "crm_push_secret").getString("session", null);
        // The key must never appear in clear in the preference; decrypting with PushNotifier
        // yields JSON whose session_tag is the SHA-256 hex of the session "s1", not the session
        // text itself.
        assertFalse(stored.contains(KEY));
        JSONObject secret = new JSONObject(PushNotifier.INSTANCE.decrypt(stored));
        assertEquals(KEY, secret.getString("device_key"));
        assertEquals(SecureStorageHelper.sha256Hex("s1"), secret.getString("session_tag"));
        assertEquals(WorkInfo.State.ENQUEUED, work(activity, "token").get(0).getState());

        // All work is cancelled first, so the ENQUEUED token job seen after "refresh" can only
        // have come from refresh.
        WorkManager.getInstance(activity).cancelAllWork().getResult().get();
        Dart.call(activity, PUSH, "refresh", null);
        assertEquals(WorkInfo.State.ENQUEUED, work(activity, "token").get(0).getState());

        // A pending launch is planted so that a null "launch" after "clear" proves clear also
        // drops it.
        activity.pushHelper.fourth = Map.of("id", 1);
        assertEquals(1, Dart.call(activity, PUSH, "clear", null).size());
        assertTrue(prefs(activity, "crm_push_secret").getAll().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, work(activity, "token").get(0).getState());
        assertNull(Dart.call(activity, PUSH, "launch", null).get(0));
    }

    @Test
    public void permissionAndSettings() throws Exception {
        MainActivity activity = Dart.start(null);
        // Sent without waiting, because this call only answers once Android delivers the
        // permission result for request code 501.
        int ask = Dart.send(activity.flutterJNI, PUSH, "permission", null);
        assertEquals(501, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(prefs(activity, "crm_push_ui").getBoolean("asked", false));
        // While that request is pending, a second permission call answers "busy" instead of asking
        // again.
        assertEquals("busy", Dart.call(activity, PUSH, "permission", null).get(0));
        // The grant is recorded before the result callback so that the reply to the first call
        // reads true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(501, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, Dart.reply(activity.flutterJNI, ask).get(0));

        assertEquals(true, Dart.call(activity, PUSH, "permission", null).get(0));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel is deleted and recreated so that it carries IMPORTANCE_NONE; permission then
        // answers false although the permission itself is granted.
        manager.deleteNotificationChannel("crm_messages_v1");
        manager.createNotificationChannel(new NotificationChannel("crm_messages_v1", "off", NotificationManager.IMPORTANCE_NONE));
        assertEquals(false, Dart.call(activity, PUSH, "permission", null).get(0));

        Dart.call(activity, PUSH, "settings", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void readPreviewsInfoAndActiveChat() throws Exception {
        MainActivity activity = Dart.start(null);
        Dart.call(activity, PUSH, "configure", CONFIGURE);
        // Reading chat 5 through message 9 stores dismissed_5 = 9 and enqueues exactly one "quiet"
        // job.
        Dart.call(activity, PUSH, "read", Map.of("id", 5, "through", 9));
        assertEquals(9, prefs(activity, "crm_push_ui").getLong("dismissed_5", 0));
        assertEquals(1, work(activity, "quiet").size());
        // Without "through" the read call is refused with "push".
        assertEquals("push", Dart.call(activity, PUSH, "read", Map.of("id", 5)).get(0));
        Dart.call(activity, PUSH, "previews", Map.of("value", false));
        assertFalse(prefs(activity, "crm_push_ui").getBoolean("previews", true));

        Map<String, Object> info = (Map<String, Object>) Dart.call(activity, PUSH, "info", Map.of("session", "s1")).get(0);
        assertEquals(true, info.get("has_session"));
        assertEquals(GEN, info.get("generation"));
        assertEquals(false, info.get("previews"));
        assertEquals(64, ((String) info.get("fcm_token")).length());
        // has_session is true only for the session whose hash was configured ("s1"), while
        // installation_id stays the same across sessions.
        Map<String, Object> other = (Map<String, Object>) Dart.call(activity, PUSH, "info", Map.of("session", "s2")).get(0);
        assertEquals(false, other.get("has_session"));
        assertEquals(info.get("installation_id"), other.get("installation_id"));
        // The static failure makes the token request throw, which info reports as "fcm"; the
        // finally block clears it so no later call inherits the failure.
        FirebaseMessaging.failure = new IOException("SERVICE_NOT_AVAILABLE");
        try {
            assertEquals("fcm", Dart.call(activity, PUSH, "info", null).get(0));
        } finally {
            FirebaseMessaging.failure = null;
        }

        // Only the chat on screen while the app is in front is spared a notification.
        assertTrue(PushNotifier.INSTANCE.getChatActive());
        // Dart.start leaves the activity resumed, so the chat counts as active until onPause.
        activity.onPause();
        assertFalse(PushNotifier.INSTANCE.getChatActive());
        Dart.call(activity, PUSH, "active", Map.of("id", 7));
        assertEquals(7, PushNotifier.activeChatId);
        // "inactive" with an id other than the active one (8 versus 7) changes nothing; only the
        // matching id resets activeChatId to 0.
        Dart.call(activity, PUSH, "inactive", Map.of("id", 8));
        assertEquals(7, PushNotifier.activeChatId);
        Dart.call(activity, PUSH, "inactive", Map.of("id", 7));
        assertEquals(0, PushNotifier.activeChatId);
        // An unknown method gets a null reply, meaning not implemented.
        assertNull(Dart.call(activity, PUSH, "noSuchMethod", null));
    }

    @Test
    public void notificationTapsHandTheChatToDart() throws Exception {
        // A first activity configures the generation, so the tap intent given to the second one
        // matches it.
        Dart.call(Dart.start(null), PUSH, "configure", CONFIGURE);
        Intent tap = new Intent().putExtra("conversation_id", 42L).putExtra("generation", GEN);
        MainActivity activity = Dart.start(tap);
        // The launch chat is handed out once, with the long extra 42 arriving as an int, and the
        // next call finds it taken.
        assertEquals(Map.of("id", 42, "generation", GEN), Dart.call(activity, PUSH, "launch", null).get(0));
        assertNull(Dart.call(activity, PUSH, "launch", null).get(0));

        FlutterJNI jni = activity.flutterJNI;
        // A tap for a different generation is dropped, so nothing is sent to Dart.
        activity.onNewIntent(new Intent().putExtra("conversation_id", 43L).putExtra("generation", "ffffffffffffffffffffffffffffffff"));
        assertTrue(jni.sent.isEmpty());
        // With the activity already running, a matching tap is pushed to Dart as an "opened" call
        // on the push channel, with JSON arguments holding the chat id.
        activity.onNewIntent(new Intent().putExtra("conversation_id", 43L).putExtra("generation", GEN));
        JSONObject opened = new JSONObject(new String(jni.sent.get(0).message, StandardCharsets.UTF_8));
        assertEquals(PUSH, jni.sent.get(0).channel);
        assertEquals("opened", opened.getString("method"));
        assertEquals(43, opened.getJSONObject("args").getLong("id"));
    }
}
