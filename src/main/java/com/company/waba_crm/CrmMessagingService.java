/*
 * Handles push data messages and token refreshes by checking them against the encrypted push
 * session kept in private preferences, then queueing background work through PushNotifier. A data
 * message is acted on only when its generation equals the session's generation. A new token queues
 * work tagged with the session generation.
 */
package com.company.waba_crm;

import kotlin.jvm.internal.Intrinsics;

import messaging.RemoteMessage;

import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.audio.PushNotifier;

import org.json.JSONObject;

public final class CrmMessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a generation key are dropped before the preferences are read.
        String generation = remoteMessage.getData().get("generation");
        if (generation == null) {
            return;
        }
        // The stored session is encrypted; a missing or unreadable one counts as no session.
        JSONObject optSessionJson;
        try {
            String session = getSharedPreferences("crm_push_secret", MODE_PRIVATE).getString("session", null);
            optSessionJson = session != null ? new JSONObject(PushNotifier.INSTANCE.decrypt(session)) : null;
        } catch (Exception e) {
            optSessionJson = null;
        }
        if (!Intrinsics.areEqual(optSessionJson != null ? optSessionJson.optString("generation") : null, generation)) {
            return;
        }
        // Any type other than quiet, including a missing one, is treated as sync.
        String kind = Intrinsics.areEqual(remoteMessage.getData().get("type"), "quiet") ? "quiet" : "sync";
        BaseBundle bundle = remoteMessage.bundle;
        // The delivered priority wins when present; otherwise a reduced priority counts as normal.
        // For example, no delivered value, reduced "1" and priority "high" give normal, so the
        // work is queued as not high.
        String priority = bundle.getString("google.delivered_priority");
        if (priority == null) {
            priority = "1".equals(bundle.getString("google.priority_reduced")) ? "normal" : bundle.getString("google.priority");
        }
        PushNotifier.INSTANCE.enqueuePushWorkOptional(this, kind, generation, "high".equals(priority));
    }

    @Override
    public final void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        JSONObject optSessionJson;
        try {
            String session = getSharedPreferences("crm_push_secret", MODE_PRIVATE).getString("session", null);
            optSessionJson = session != null ? new JSONObject(PushNotifier.INSTANCE.decrypt(session)) : null;
        } catch (Exception e) {
            optSessionJson = null;
        }
        // optString returns an empty string rather than null for a missing key, so this returns
        // only when no session could be read.
        String generation = optSessionJson != null ? optSessionJson.optString("generation") : null;
        if (generation == null) {
            return;
        }
        // The token itself is not passed on; the work gets kind token, the session generation and
        // a false high flag.
        PushNotifier.INSTANCE.enqueuePushWorkOptional(this, "token", generation, false);
    }
}
