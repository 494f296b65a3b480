/*
 * Carries binary messages between the platform side and Dart through FlutterJNI. Outgoing sends
 * get a reply id whose callback waits in pendingReplies until Dart's response arrives. Incoming
 * messages are looked up by channel under lock. Those with a handler are posted to a task queue.
 * Those without a handler are buffered in pendingMessages until registerHandler drains them. The
 * lock guards handlers and pendingMessages together, so a message cannot be buffered after its
 * channel's buffer has been drained.
 */
package dart.messenger;

import tracing.AsyncTrace;

import android.os.Trace;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;

import tasks.TaskQueue;

import profiling.TraceLogger;

public final class DartMessenger implements BinaryMessenger, MessengerDelegate {
    public final FlutterJNI flutterJNI;
    /**
     * Per channel, messages from Dart that arrived before any handler, kept in arrival order.
     */
    public final HashMap<String, List<PendingMessage>> pendingMessages;
    public final HashMap<String, ChannelRegistration> handlers = new HashMap<>();
    public final TaskQueue platformTaskQueue = new TaskQueue(1);
    public final HashMap<Integer, BinaryReply> pendingReplies = new HashMap<>();
    /**
     * Starts at 1 and grows by one on every send, with or without a callback.
     */
    public int nextReplyId = 1;
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
    public final Object lock = new Object();

    public DartMessenger(FlutterJNI flutterJNI) {
        this.pendingMessages = new HashMap<>();
        this.flutterJNI = flutterJNI;
    }

    /**
     * Schedules one incoming message. The async trace section is keyed by the reply id.
     */
    public final void dispatchOnTaskQueue(String channel, ChannelRegistration channelRegistration, ByteBuffer message, int replyId, long messageId) {
        // The trace section started here is keyed by the reply id.
        TaskQueue taskQueue;
        if (channelRegistration != null) {
            taskQueue = channelRegistration.taskQueue;
        } else {
            taskQueue = null;
        }
        String format = TraceLogger.format("PlatformChannel ScheduleHandler on " + channel);
        AsyncTrace.begin(replyId, format);
        MessageDispatch messageDispatch = new MessageDispatch(this, channel, replyId, channelRegistration, message, messageId);
        // Registrations without their own queue, including every one made by registerHandler, run
        // on platformTaskQueue.
        if (taskQueue == null) {
            taskQueue = this.platformTaskQueue;
        }
        taskQueue.handler.post(messageDispatch);
    }

    public final void registerHandler(String channel, BinaryMessageHandler handler) {
        // A null handler only unregisters; messages already buffered for that channel stay
        // buffered.
        if (handler == null) {
            synchronized (this.lock) {
                this.handlers.remove(channel);
            }
            return;
        }
        List<PendingMessage> list;
        synchronized (this.lock) {
            this.handlers.put(channel, new ChannelRegistration(handler, null));
            // Taking the list out under the same lock that handleMessageFromDart uses means later
            // messages see the handler and skip the buffer.
            list = this.pendingMessages.remove(channel);
            if (list == null) {
                return;
            }
        }
        // Messages that arrived before the handler was registered are dispatched now.
        for (PendingMessage pendingMessage : list) {
            // Buffered messages are dispatched outside the lock, in the order they arrived.
            dispatchOnTaskQueue(channel, this.handlers.get(channel), pendingMessage.buffer, pendingMessage.replyId, pendingMessage.messageId);
        }
    }

    @Override // BinaryMessenger
    public final void setMessageHandler(String channel, BinaryMessageHandler handler) {
        registerHandler(channel, handler);
    }

    @Override // BinaryMessenger
    public final void send(String channel, ByteBuffer message, BinaryReply callback) {
        TraceLogger.beginSection("DartMessenger#send on " + channel);
        try {
            // Ids are used up even without a callback: the first send gets 1 and the next gets 2.
            int replyId = this.nextReplyId;
            this.nextReplyId = replyId + 1;
            if (callback != null) {
                this.pendingReplies.put(replyId, callback);
            }
            if (message == null) {
                flutterJNI.dispatchEmptyPlatformMessage(channel, replyId);
            } else {
                // The current position is passed so the native side reads the message from there.
                int position = message.position();
                flutterJNI.dispatchPlatformMessage(channel, message, position, replyId);
            }
        } catch (Throwable th) {
            // A failure while closing the trace section must not hide the send failure.
            try {
                Trace.endSection();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        Trace.endSection();
    }

    /** A message from Dart: dispatched now when its channel has a handler, else kept until one is registered. */
    @Override // MessengerDelegate
    public final void handleMessageFromDart(String channel, ByteBuffer message, int replyId, long messageId) {
        ChannelRegistration channelRegistration;
        synchronized (this.lock) {
            channelRegistration = this.handlers.get(channel);
            if (channelRegistration == null) {
                List<PendingMessage> list = this.pendingMessages.get(channel);
                // The first unhandled message on a channel creates its list.
                if (list == null) {
                    list = new ArrayList<>();
                    this.pendingMessages.put(channel, list);
                }
                list.add(new PendingMessage(message, replyId, messageId));
                return;
            }
        }
        dispatchOnTaskQueue(channel, channelRegistration, message, replyId, messageId);
    }

    /** Dart's reply to a message sent with send(); it goes to the stored BinaryReply. */
    @Override // MessengerDelegate
    public final void handlePlatformMessageResponse(int replyId, ByteBuffer reply) {
        // Removing the callback means a repeated or unknown reply id finds nothing and is ignored.
        BinaryReply callback = this.pendingReplies.remove(replyId);
        if (callback != null) {
            callback.reply(reply);
        }
    }
}
