/*
 * Checks the message transport under MainActivity's channels: DartMessenger routes a call to the
 * handler registered for its channel and answers through FlutterJNI by reply id. Ids that a test
 * sends to Dart are counted from 1, and replies land in jni.replies. The last test covers
 * DartEntrypoint equality and ClipboardContentFormat lookup.
 */
package com.company.waba_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.clipboard.ClipboardContentFormat;

import dart.messenger.DartEntrypoint;
import dart.messenger.DartMessenger;
import dart.messenger.DartReplyHandler;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    @Test
    public void callReachesItsHandlerAndTheReplyGoesBack() throws Exception {
        // The activity is built with plain Robolectric setup, showing that its channels are
        // registered by setup alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> reply = Dart.call(activity, "kz.moldir.crm/files", "cacheDirectory", null);
        assertEquals(activity.getAttachmentDir().getAbsolutePath(), reply.get(0));
        assertNull(Dart.call(activity, "kz.moldir.crm/files", "noSuchMethod", null));
        Map<String, Object> state = (Map<String, Object>) Dart.call(activity, "kz.moldir.crm/audio", "state", null).get(0);
        assertTrue(state.containsKey("playing"));
    }

    @Test
    public void messengerQueuesIdsAndRepliesOnce() throws Exception {
        FlutterJNI jni = new FlutterJNI();
        DartMessenger messenger = new DartMessenger(jni);
        jni.setPlatformMessageHandler(messenger);
        // A message sent before any handler exists gets no reply yet; it is held and answered once
        // a handler is set.
        int early = Dart.send(jni, "late", "echo", null);
        assertNull(jni.replies.get(early));
        // The handler replies with the length of the message text, 29 for this encoded call.
        messenger.setMessageHandler("late", (message, reply) -> reply.reply(MethodChannel.encode("[\"" + MethodChannel.text(message).length() + "\"]")));
        assertEquals("29", Dart.reply(jni, early).get(0));
        // After the handler is removed, a new message on the channel gets no reply.
        messenger.setMessageHandler("late", null);
        int unhandled = Dart.send(jni, "late", "echo", null);
        assertNull(jni.replies.get(unhandled));

        messenger.setMessageHandler("boom", (message, reply) -> {
            throw new IllegalStateException();
        });
        // A handler that throws still answers, with an empty reply, so the caller is not left
        // waiting.
        assertEquals(0, jni.replies.get(Dart.send(jni, "boom", "x", null)).length);
        // Dispatching on a channel that has no handler also answers reply id 77 with an empty
        // reply.
        messenger.dispatchOnTaskQueue("none", null, null, 77, 1);
        Dart.reply(jni, 77);
        assertEquals(0, jni.replies.get(77).length);

        List<String> answers = new ArrayList<>();
        // Each send takes the next reply id (1, then 2), even a null message with no callback.
        messenger.send("to.dart", null, null);
        messenger.send("to.dart", MethodChannel.encode("hi"), reply -> answers.add(MethodChannel.text(reply)));
        assertEquals(1, jni.sent.get(0).replyId);
        assertNull(jni.sent.get(0).message);
        assertEquals("hi", new String(jni.sent.get(1).message, StandardCharsets.UTF_8));
        // The response to id 2 reaches its callback; the response to id 1 has no callback and is
        // dropped, so answers holds only "back".
        jni.handlePlatformMessageResponse(2, "back".getBytes(StandardCharsets.UTF_8));
        jni.handlePlatformMessageResponse(1, "ignored".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("back"), answers);

        // A reply handler answers only once: null is sent as an empty array, and a second reply
        // throws IllegalStateException.
        DartReplyHandler reply = new DartReplyHandler(jni, 99);
        reply.reply(null);
        assertEquals(0, jni.replies.get(99).length);
        assertThrows(IllegalStateException.class, () -> reply.reply(ByteBuffer.allocate(1)));
    }

    @Test
    public void entrypointsAndClipboardFormats() {
        // Equality and hashCode use only the bundle path and the function name, so the library
        // ("lib", "other" or none) never makes two entrypoints differ, and toString leaves it out.
        DartEntrypoint main = new DartEntrypoint("bundle", "lib", "main");
        assertEquals(main, new DartEntrypoint("bundle", "main"));
        assertEquals(main.hashCode(), new DartEntrypoint("bundle", "other", "main").hashCode());
        assertNotEquals(main, new DartEntrypoint("bundle", "lib", "run"));
        assertEquals("DartEntrypoint( bundle path: bundle, function: main )", main.toString());
        // The MIME type "text/plain" maps to PLAIN_TEXT; an unknown type throws with a message
        // that names it.
        assertEquals(ClipboardContentFormat.PLAIN_TEXT, ClipboardContentFormat.a("text/plain"));
        Throwable error = assertThrows(Throwable.class, () -> ClipboardContentFormat.a("text/html"));
        assertEquals("No such ClipboardContentFormat: text/html", error.getMessage());
    }
}
