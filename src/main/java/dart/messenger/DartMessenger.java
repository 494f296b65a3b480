package dart.messenger;

import env.Environment;

import tracing.AsyncTrace;

import android.os.Trace;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import channels.BinaryReply;
import channels.MessageHandler;
import channels.PlatformMessenger;

import tasks.TaskQueue;

import profiling.TraceLogger;

public final class DartMessenger implements PlatformMessenger, MessengerDelegate {
    public final FlutterJNI flutterJNI;
    public final HashMap pendingMessages;
    public final HashMap handlers = new HashMap();
    public final TaskQueue platformTaskQueue = new TaskQueue(1);
    public final HashMap pendingReplies = new HashMap();
    public int nextReplyId = 1;
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
    public final Object lock = new Object();

    public DartMessenger(FlutterJNI flutterJNI) {
        Environment.current().getClass();
        this.pendingMessages = new HashMap();
        new WeakHashMap();
        this.flutterJNI = flutterJNI;
    }

    /**
     * Schedules one incoming message. The async trace section is keyed by the reply id i.
     */
    public final void dispatchOnTaskQueue(String str, ChannelRegistration channelRegistration, ByteBuffer byteBuffer, int i, long j) {
        TaskQueue taskQueue;
        if (channelRegistration != null) {
            taskQueue = channelRegistration.taskQueue;
        } else {
            taskQueue = null;
        }
        String format = TraceLogger.format("PlatformChannel ScheduleHandler on " + str);
        AsyncTrace.begin(i, format);
        MessageDispatch messageDispatch = new MessageDispatch(this, str, i, channelRegistration, byteBuffer, j);
        // With no registration, or one without a queue, the message falls back to the shared
        // platform queue.
        if (taskQueue == null) {
            taskQueue = this.platformTaskQueue;
        }
        taskQueue.handler.post(messageDispatch);
    }

    public final void registerHandler(String str, MessageHandler messageHandler) {
        // A null handler only unregisters; messages already pending for the channel stay where
        // they are.
        if (messageHandler == null) {
            synchronized (this.lock) {
                this.handlers.remove(str);
            }
            return;
        }
        List<PendingMessage> list;
        // The handler is stored before the pending list is taken, both under the lock. The list is
        // then dispatched outside it.
        synchronized (this.lock) {
            // Registrations made here never carry a task queue, so their handlers run on the
            // platform queue.
            this.handlers.put(str, new ChannelRegistration(messageHandler, null));
            list = (List) this.pendingMessages.remove(str);
            if (list == null) {
                return;
            }
        }
        // Messages that arrived before the handler was registered are dispatched now.
        for (PendingMessage pendingMessage : list) {
            dispatchOnTaskQueue(str, (ChannelRegistration) this.handlers.get(str), pendingMessage.buffer, pendingMessage.replyId, pendingMessage.messageId);
        }
    }

    @Override // channels.PlatformMessenger
    public final void setMessageHandler(String str, MessageHandler messageHandler) {
        registerHandler(str, messageHandler);
    }

    @Override // channels.PlatformMessenger
    public final void send(String str, ByteBuffer byteBuffer, BinaryReply binaryReply) {
        TraceLogger.beginSection("DartMessenger#send on " + str);
        try {
            // Every send uses up an id, starting at 1, even when no reply is expected. Only
            // non-null callbacks are stored.
            int i = this.nextReplyId;
            this.nextReplyId = i + 1;
            if (binaryReply != null) {
                this.pendingReplies.put(Integer.valueOf(i), binaryReply);
            }
            FlutterJNI flutterJNI = this.flutterJNI;
            if (byteBuffer == null) {
                flutterJNI.dispatchEmptyPlatformMessage(str, i);
            } else {
                int position = byteBuffer.position();
                // The buffer's position is passed as well, so it should mark the end of the
                // payload.
                flutterJNI.dispatchPlatformMessage(str, byteBuffer, position, i);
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
        // Closes the section opened above on the success path; the catch closes it on failure.
        Trace.endSection();
    }

    /** A message from Dart: dispatched now when its channel has a handler, else kept until one is registered. */
    @Override // MessengerDelegate
    public final void handleMessageFromDart(String str, ByteBuffer byteBuffer, int i, long j) {
        ChannelRegistration channelRegistration;
        synchronized (this.lock) {
            channelRegistration = (ChannelRegistration) this.handlers.get(str);
            if (channelRegistration == null) {
                List<PendingMessage> list = (List) this.pendingMessages.get(str);
                if (list == null) {
                    list = new ArrayList<>();
                    this.pendingMessages.put(str, list);
                }
                list.add(new PendingMessage(byteBuffer, i, j));
                return;
            }
        }
        dispatchOnTaskQueue(str, channelRegistration, byteBuffer, i, j);
    }

    /** Dart's reply to a message sent with send(); it goes to the stored BinaryReply. */
    @Override // MessengerDelegate
    public final void handlePlatformMessageResponse(int i, ByteBuffer byteBuffer) {
        BinaryReply binaryReply = (BinaryReply) this.pendingReplies.remove(Integer.valueOf(i));
        if (binaryReply != null) {
            binaryReply.reply(byteBuffer);
        }
    }
}
