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
            PushNotifier pushNotifier = PushNotifier.INSTANCE;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            // Actions from a notification of another session generation are ignored.
            String stringExtra = intent.getStringExtra("generation");
            if (stringExtra == null) {
                return;
            }
            // The stored session is encrypted; a missing or unreadable one counts as no session.
            JSONObject optSessionJson;
            try {
                String session = context.getSharedPreferences("crm_push_secret", 0).getString("session", null);
                optSessionJson = session != null ? new JSONObject(PushNotifier.INSTANCE.decrypt(session)) : null;
            } catch (Exception e) {
                optSessionJson = null;
            }
            if (!Intrinsics.areEqual(optSessionJson != null ? optSessionJson.optString("generation") : null, stringExtra)) {
                return;
            }
            long longExtra = intent.getLongExtra("conversation_id", 0L);
            long longExtra2 = intent.getLongExtra("last_message_id", 0L);
            // Missing extras read as 0, so both ids must be present and positive.
            if (longExtra > 0 && longExtra2 > 0) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Dismiss only updates local state and queues no work.
                if (action.equals("dismiss")) {
                    pushNotifier.markChatDismissed(context, longExtra, longExtra2);
                    return;
                }
                // Base payload for the queued work; the action name itself is passed on to
                // enqueuePushWork.
                JSONObject put = new JSONObject().put("conversation_id", longExtra).put("last_message_id", longExtra2);
                if (action.equals("reply")) {
                    Bundle resultsFromIntent = RemoteInput.getResultsFromIntent(intent);
                    String str = null;
                    if (resultsFromIntent != null) {
                        CharSequence charSequence = resultsFromIntent.getCharSequence("reply_key");
                        if (charSequence != null) {
                            str = StringsKt.trim((CharSequence) charSequence.toString()).toString();
                        }
                    }
                    if (str == null) {
                        str = "";
                    }
                    // Blank or missing reply text ends here without any feedback.
                    if (str.length() == 0) {
                        return;
                    }
                    // Each reply gets a fresh random client_request_id, and the body goes through
                    // take(str, 4096).
                    put.put("body", StringsKt.take(str, 4096)).put("client_request_id", UUID.randomUUID().toString());
                    // The "sending" notification is shown before the work is queued.
                    pushNotifier.showSingleMessageNotification(context, longExtra, stringExtra, "Отправляем ответ…", true);
                } else if (!action.equals("read")) {
                    return;
                } else {
                    pushNotifier.markChatDismissed(context, longExtra, longExtra2);
                }
                PushNotifier.INSTANCE.enqueuePushWork(context, action, stringExtra, put, true);
            }
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw only satisfies Java's flow rules.
            throw sneakyThrow(e);
        }
    }

    // JSONObject.put declares a checked JSONException; it is rethrown as is, without wrapping.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
