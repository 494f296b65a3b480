/*
 * Handles notification actions for one chat, acting only when the intent's generation matches the
 * stored encrypted session. Dismiss only marks the chat dismissed locally. Read marks it dismissed
 * and queues work. Reply shows a sending notification and queues work that carries the typed text.
 * Queued work gets the action as its kind and a JSON payload with the conversation and last
 * message ids.
 */
package com.company.waba_crm;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.audio.PushNotifier;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushActionReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            String generation = intent.getStringExtra("generation");
            if (generation == null) {
                return;
            }
            // The stored session is encrypted; a missing or unreadable one counts as no session.
            JSONObject optSessionJson;
            try {
                String session = context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).getString("session", null);
                optSessionJson = session != null ? new JSONObject(PushNotifier.INSTANCE.decrypt(session)) : null;
            } catch (Exception e) {
                optSessionJson = null;
            }
            if (!Intrinsics.areEqual(optSessionJson != null ? optSessionJson.optString("generation") : null, generation)) {
                return;
            }
            // Missing extras default to 0, so an intent without both ids fails the positive check
            // and does nothing.
            long conversationId = intent.getLongExtra("conversation_id", 0L);
            long lastMessageId = intent.getLongExtra("last_message_id", 0L);
            if (conversationId > 0 && lastMessageId > 0) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Dismiss returns before any payload is built, so it queues no work.
                if (action.equals("dismiss")) {
                    PushNotifier.INSTANCE.markChatDismissed(context, conversationId, lastMessageId);
                    return;
                }
                JSONObject payload = new JSONObject().put("conversation_id", conversationId).put("last_message_id", lastMessageId);
                if (action.equals("reply")) {
                    // The reply text comes from the RemoteInput result under reply_key and is
                    // trimmed, so whitespace-only input becomes empty and is ignored.
                    Bundle results = RemoteInput.getResultsFromIntent(intent);
                    String reply = null;
                    if (results != null) {
                        CharSequence replyText = results.getCharSequence("reply_key");
                        if (replyText != null) {
                            reply = StringsKt.trim(replyText.toString()).toString();
                        }
                    }
                    if (reply == null) {
                        reply = "";
                    }
                    if (reply.length() == 0) {
                        return;
                    }
                    // Each reply gets a fresh random client_request_id, and the body goes through
                    // take(reply, 4096).
                    payload.put("body", StringsKt.take(reply, 4096)).put("client_request_id", UUID.randomUUID().toString());
                    // The chat's notification is replaced by an in-progress message before the
                    // work is queued.
                    PushNotifier.INSTANCE.showSingleMessageNotification(context, conversationId, generation, "Отправляем ответ…", true);
                } else if (!action.equals("read")) {
                    return;
                } else {
                    PushNotifier.INSTANCE.markChatDismissed(context, conversationId, lastMessageId);
                }
                // Reached only for reply and read; the action string becomes the work kind, and
                // the final argument is always true here.
                PushNotifier.INSTANCE.enqueuePushWork(context, action, generation, payload, true);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // JSONObject.put declares a checked JSONException; it is rethrown as is, without wrapping.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the checked exception leaves the method without a
        // throws clause at the caller. The RuntimeException return type only lets callers write
        // throw sneakyThrow(e); the method never returns.
        throw (T) thrown;
    }
}
