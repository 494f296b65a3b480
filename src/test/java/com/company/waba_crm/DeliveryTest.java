/*
 * Robolectric tests follow the push path from an incoming message or notification action, through
 * queued work, to the notifications left on screen, against a local CrmApiServer. setUp starts the
 * server with no outage and registers a device under the key and generation from PushChannelTest.
 * It also stores a matching encrypted session and grants notification permission. Tests queue work
 * through CrmMessagingService, PushActionReceiver or PushNotifier. run then lets each fresh work
 * item execute once and returns its final state. Assertions read the server's device record and
 * the active notifications, which shown returns sorted by tag.
 */
package com.company.waba_crm;

import static com.company.waba_crm.PushChannelTest.GEN;
import static com.company.waba_crm.PushChannelTest.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.audio.PushNotifier;

import crmapi.CrmApiServer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private Application context;
    private CrmApiServer server;
    /**
     * The server's record for KEY, which tests read for the token, sent replies and read flags.
     */
    private CrmApiServer.Device device;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = Dart.host();
        server = CrmApiServer.start("target/api-example.p12", "changeit".toCharArray());
        // Zero lets requests succeed; workerErrorPaths sets 503 to make the worker retry.
        server.outage = 0;
        device = server.addDevice(KEY, GEN);
        // The stored session uses the same key and generation as the device, so work tagged GEN is
        // accepted.
        storeSession(KEY, GEN);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = context.getSystemService(NotificationManager.class);
        PushNotifier.INSTANCE.clearNotifications(context, true);
    }

    private void storeSession(String key, String generation) throws Exception {
        // The session JSON holds device key, generation and tag, and is stored encrypted under
        // session in crm_push_secret. workerErrorPaths checks that this same entry is removed.
        String secret = new JSONObject().put("device_key", key).put("generation", generation).put("session_tag", "t").toString();
        context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).edit().putString("session", PushNotifier.INSTANCE.encrypt(secret)).commit();
    }

    /** Lets queued push work run off the main thread, as WorkManager does (its network constraint met); returns each work's final info. */
    private List<WorkInfo> run() throws Exception {
        List<WorkInfo> ran = new java.util.ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("crm_push").get()) {
            // Only items still ENQUEUED with zero attempts are run. A retried item (attempt count
            // 1) is reported as it stands and not run again by the same call.
            if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0) {
                // Meeting the constraints on a separate thread runs the worker there through
                // SynchronousExecutor. join makes sure it has finished before its info is read.
                Thread worker = new Thread(() -> WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId()));
                worker.start();
                worker.join();
                ran.add(WorkManager.getInstance(context).getWorkInfoById(info.getId()).get());
            }
        }
        return ran;
    }

    private Map<String, Notification> shown() {
        // A TreeMap keeps tags sorted, so lists like chat_10, chat_11, summary compare in a fixed
        // order; a repeated tag keeps the last notification.
        Map<String, Notification> byTag = new TreeMap<>();
        for (StatusBarNotification status : notifications.getActiveNotifications()) {
            byTag.put(status.getTag(), status.getNotification());
        }
        return byTag;
    }

    private static String text(Notification notification) {
        // String.valueOf yields the text "null" when a notification has no text, so a comparison
        // fails instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void receive(String generation, String priority) {
        Bundle bundle = new Bundle();
        bundle.putString("generation", generation);
        bundle.putString("type", "sync");
        bundle.putString("google.delivered_priority", priority);
        // Each message goes to a freshly created service; the bundle marks it as type sync with
        // the given generation and delivered priority.
        Robolectric.setupService(CrmMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private Intent action(String name, long conversation, long message) {
        // Every action carries GEN, so only conversation and message id differ between tests.
        return new Intent(context, PushActionReceiver.class).setAction(name).putExtra("conversation_id", conversation).putExtra("last_message_id", message).putExtra("generation", GEN);
    }

    @Test
    public void pushMessageSyncsAndShowsEachChat() throws Exception {
        server.addMessage(KEY, 10, "Anna Maria", "Здравствуйте", 1000);
        server.addMessage(KEY, 11, "Bob", "Цена?", 2000);
        // The generation differs from the device's GEN, so no work is queued.
        receive("ffffffffffffffffffffffffffffffff", "high");
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("crm_push").get().isEmpty());

        receive(GEN, "high");
        // The single queued sync ran to success.
        assertEquals(WorkInfo.State.SUCCEEDED, run().get(0).getState());
        Map<String, Notification> shown = shown();
        // One notification per chat with messages, plus a summary once there are two.
        assertEquals(List.of("chat_10", "chat_11", "summary"), List.copyOf(shown.keySet()));
        Notification chat = shown.get("chat_10");
        assertEquals("Anna Maria", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Здравствуйте", text(chat));
        // Two actions here, while a chat with can_reply false gets one in chatNotificationRules.
        assertEquals(2, chat.actions.length);
        assertEquals(Notification.CATEGORY_MESSAGE, chat.category);
        assertTrue(text(shown.get("summary")).startsWith("2 новых сообщений"));
    }

    @Test
    public void newTokenIsSentWithTheNotificationState() throws Exception {
        Robolectric.setupService(CrmMessagingService.class).onNewToken("token");
        run();
        // The server holds a 64-character value, not the five-character string passed to
        // onNewToken.
        assertEquals(64, device.token.length());
        assertTrue(device.enabled);
    }

    @Test
    public void replyFromTheNotification() throws Exception {
        long last = server.addMessage(KEY, 10, "Anna", "Когда доставка?", 1000);
        Intent blank = action("reply", 10, last);
        Bundle input = new Bundle();
        // A whitespace-only reply is dropped before any work is queued.
        input.putCharSequence("reply_key", "   ");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply_key").build()}, blank, input);
        new PushActionReceiver().onReceive(context, blank);
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("crm_push").get().isEmpty());

        Intent reply = action("reply", 10, last);
        // Two spaces, Tomorrow and a space, then 5000 x make 5011 characters. Once the leading
        // spaces are trimmed, 5009 remain, and the sent body is cut to 4096.
        input.putCharSequence("reply_key", "  Tomorrow " + "x".repeat(5000));
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply_key").build()}, reply, input);
        new PushActionReceiver().onReceive(context, reply);
        // The chat notification switches to a sending text before the work runs.
        assertEquals("Отправляем ответ…", text(shown().get("chat_10")));
        assertEquals(WorkInfo.State.SUCCEEDED, run().get(0).getState());
        JSONObject sent = device.replies.get(0);
        assertEquals(4096, sent.getString("body").length());
        assertTrue(sent.getString("body").startsWith("Tomorrow"));
        // Throws unless the request id parses as a UUID.
        UUID.fromString(sent.getString("client_request_id"));
        // Marked read after the send, so the next sync shows no chat.
        assertTrue(device.conversations.get(10L).messages.get(0).read);
        assertFalse(shown().containsKey("chat_10"));
    }

    @Test
    public void replyThatIsQueuedOrFails() throws Exception {
        long last = server.addMessage(KEY, 10, "Anna", "?", 1000);
        // With the server answering queued, the reply work is retried: it stays ENQUEUED with one
        // attempt, and the chat shows a processing text.
        device.conversations.get(10L).replyStatus = "queued";
        PushNotifier.INSTANCE.enqueuePushWork(context, "reply", GEN, new JSONObject().put("conversation_id", 10).put("last_message_id", last).put("body", "Да").put("client_request_id", "r1"), true);
        WorkInfo queued = run().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        assertEquals(1, queued.getRunAttemptCount());
        assertEquals("Ответ обрабатывается. Проверить отправку можно в чате.", text(shown().get("chat_10")));

        // Cancelling removes the retried r1 item, so the next run sees only r2's work.
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        device.conversations.get(10L).replyStatus = "failed";
        device.conversations.get(10L).replyError = "Окно ответа закрыто.";
        PushNotifier.INSTANCE.enqueuePushWork(context, "reply", GEN, new JSONObject().put("conversation_id", 10).put("last_message_id", last).put("body", "Да").put("client_request_id", "r2"), true);
        assertEquals(WorkInfo.State.FAILED, run().get(0).getState());
        // A failed reply shows the server's error, a newline, then the body, so the text is not
        // lost.
        assertEquals("Окно ответа закрыто.\nДа", text(shown().get("chat_10")));
    }

    @Test
    public void readAndDismissActions() throws Exception {
        long last = server.addMessage(KEY, 10, "Anna", "Спасибо", 1000);
        // Dismiss only stores the last message id under dismissed_10 and queues no work.
        new PushActionReceiver().onReceive(context, action("dismiss", 10, last));
        assertEquals(last, context.getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE).getLong("dismissed_10", 0));
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("crm_push").get().isEmpty());
        // A read with message id 0 queues nothing.
        new PushActionReceiver().onReceive(context, action("read", 10, 0));
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("crm_push").get().isEmpty());

        // With a real message id, read queues work that marks the message read on the server.
        new PushActionReceiver().onReceive(context, action("read", 10, last));
        run();
        assertTrue(device.conversations.get(10L).messages.get(0).read);
    }

    @Test
    public void workerErrorPaths() throws Exception {
        server.addMessage(KEY, 10, "Anna", "?", 1000);
        // A 503 answer leaves the work ENQUEUED for retry instead of failing it.
        server.outage = 503;
        PushNotifier.INSTANCE.enqueuePushWorkOptional(context, "sync", GEN, false);
        assertEquals(WorkInfo.State.ENQUEUED, run().get(0).getState());
        server.outage = 0;

        // A payload that does not decrypt fails at once.
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        Data garbage = new Data.Builder().putString("kind", "sync").putString("generation", GEN).putString("payload", "garbage").build();
        OneTimeWorkRequest unreadable = new OneTimeWorkRequest.Builder(PushWorker.class).setInputData(garbage).build();
        // The request has no constraints, so the synchronous executor runs it during enqueue and
        // its final state can be read at once.
        WorkManager.getInstance(context).enqueue(unreadable).getResult().get();
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(context).getWorkInfoById(unreadable.getId()).get().getState());

        // Work of an older generation ends quietly.
        PushNotifier.INSTANCE.enqueuePushWorkOptional(context, "sync", "ee".repeat(16), false);
        // A generation that does not match the session ends with success, not failure.
        assertEquals(WorkInfo.State.SUCCEEDED, run().get(0).getState());

        // An unknown device key: the session and its notifications are wiped.
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        // A notification exists beforehand, so the empty map at the end shows the wipe removed it.
        PushNotifier.INSTANCE.showSingleMessageNotification(context, 10, GEN, "x", false);
        // This key is unknown to the server.
        storeSession("ff".repeat(32), GEN);
        PushNotifier.INSTANCE.enqueuePushWorkOptional(context, "quiet", GEN, false);
        assertEquals(WorkInfo.State.SUCCEEDED, run().get(0).getState());
        assertNull(context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).getString("session", null));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void chatNotificationRules() throws Exception {
        // Chat 1 has last message id 5, one message, and can_reply false.
        JSONObject anna = new JSONObject().put("id", 1).put("last_id", 5).put("name", "Anna").put("count", 1).put("can_reply", false)
                .put("messages", new org.json.JSONArray().put(new JSONObject().put("body", "Секрет").put("time", 10)));
        // The copy is chat 2, Bob, with the same messages.
        JSONObject bob = new JSONObject(anna.toString()).put("id", 2).put("name", "Bob");
        JSONObject both = new JSONObject().put("generation", GEN).put("conversations", new org.json.JSONArray().put(anna).put(bob));
        // With previews off, a generic text replaces the message body.
        context.getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE).edit().putBoolean("previews", false).commit();
        PushNotifier.INSTANCE.setChatActive(true);
        // Chat 2 is marked as open, so only chat 1 is shown; with one chat there is no summary.
        PushNotifier.activeChatId = 2;
        PushNotifier.INSTANCE.showChatNotifications(context, both, true, 100);
        assertEquals(List.of("chat_1"), List.copyOf(shown().keySet()));
        assertEquals("Новое сообщение", text(shown().get("chat_1")));
        // A chat that cannot be replied to gets a single action.
        assertEquals(1, shown().get("chat_1").actions.length);

        PushNotifier.INSTANCE.setChatActive(false);
        // Dismissing chat 1 at message 5 hides it while its last id stays 5.
        PushNotifier.INSTANCE.markChatDismissed(context, 1, 5);
        PushNotifier.INSTANCE.showChatNotifications(context, both, true, 200);
        assertEquals(List.of("chat_2"), List.copyOf(shown().keySet()));
        anna.put("last_id", 6);
        PushNotifier.INSTANCE.showChatNotifications(context, new JSONObject(both.toString().replace("\"last_id\":5,\"name\":\"Anna\"", "\"last_id\":6,\"name\":\"Anna\"")), true, 300);
        // Last id 6 is past the dismissed 5, so chat 1 returns; with two chats the summary
        // appears.
        assertEquals(List.of("chat_1", "chat_2", "summary"), List.copyOf(shown().keySet()));

        // An older payload is ignored; a newer one without a chat removes it.
        JSONObject onlyBob = new JSONObject().put("generation", GEN).put("conversations", new org.json.JSONArray().put(bob));
        // Stamp 250 is older than the 300 already applied, so nothing changes.
        PushNotifier.INSTANCE.showChatNotifications(context, onlyBob, true, 250);
        assertEquals(3, shown().size());
        // Stamp 400 is newer and lacks chat 1, so chat 1 and the summary are removed.
        PushNotifier.INSTANCE.showChatNotifications(context, onlyBob, true, 400);
        assertEquals(List.of("chat_2"), List.copyOf(shown().keySet()));
        // Another generation shows nothing.
        PushNotifier.INSTANCE.showChatNotifications(context, new JSONObject(both.toString()).put("generation", "0"), true, 500);
        assertEquals(List.of("chat_2"), List.copyOf(shown().keySet()));
    }
}
