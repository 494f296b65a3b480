// Stand-in for the Flutter engine's JNI bridge (the engine and its Dart isolate cannot run here).
// It plays the engine's part of the message transport: Dart's messages are handed to the registered
// MessengerDelegate, and what the platform sends to Dart, or answers to Dart's calls, is kept here.
package io.flutter.embedding.engine;

import android.util.Log;

import dart.messenger.MessengerDelegate;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterJNI {
    /** A message the platform sent to Dart: channel, payload (null when empty) and the id Dart answers with. */
    public static final class Sent {
        public final String channel;
        public final byte[] message;
        public final int replyId;

        Sent(String channel, byte[] message, int replyId) {
            this.channel = channel;
            this.message = message;
            this.replyId = replyId;
        }
    }

    private MessengerDelegate delegate;
    private int nextReplyId = 1;
    private long nextMessageId = 1;
    /** The platform's answers to Dart's messages, by reply id; an empty answer is an empty array. */
    public final Map<Integer, byte[]> replies = new HashMap<>();
    public final List<Sent> sent = new ArrayList<>();

    public static void a(String message) {
        Log.i("flutter", message);
    }

    public void setPlatformMessageHandler(MessengerDelegate delegate) {
        this.delegate = delegate;
    }

    /** Dart sends a message on a channel; returns the reply id under which the answer arrives. */
    public synchronized int handlePlatformMessage(String channel, byte[] message) {
        int replyId = nextReplyId++;
        delegate.handleMessageFromDart(channel, message == null ? null : ByteBuffer.wrap(message), replyId, nextMessageId++);
        return replyId;
    }

    /** Dart answers a message that the platform sent it. */
    public void handlePlatformMessageResponse(int replyId, byte[] reply) {
        delegate.handlePlatformMessageResponse(replyId, reply == null ? null : ByteBuffer.wrap(reply));
    }

    public void dispatchEmptyPlatformMessage(String channel, int replyId) {
        sent.add(new Sent(channel, null, replyId));
    }

    /**
     * Only recorded in sent, never passed on to Dart; Flutter's FlutterJNI also checks the main
     * thread and the native attachment, which this stub skips.
     */
    public void dispatchPlatformMessage(String channel, ByteBuffer message, int position, int replyId) {
        sent.add(new Sent(channel, bytes(message, position), replyId));
    }

    /**
     * Kept in replies instead of reaching Dart.
     */
    public void invokePlatformMessageEmptyResponseCallback(int replyId) {
        replies.put(replyId, new byte[0]);
    }

    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer reply, int position) {
        replies.put(replyId, bytes(reply, position));
    }

    private static byte[] bytes(ByteBuffer buffer, int size) {
        byte[] out = new byte[size];
        ByteBuffer copy = buffer.duplicate();
        copy.position(0);
        copy.get(out);
        return out;
    }
}
