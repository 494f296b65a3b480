/*
 * Holds one incoming message with its channel, reply id and registration. run first ends the async
 * trace kept under that reply id. It then either sends the empty-response callback or calls the
 * registered handler with a DartReplyHandler bound to the same id.
 */
package dart.messenger;

import java.nio.ByteBuffer;

import profiling.TraceLogger;
import tracing.AsyncTrace;

/**
 * Runs one message from Dart on its task queue. Without a handler, or when the handler throws, Dart
 * gets an empty reply so its call does not wait forever.
 */
public final class MessageDispatch implements Runnable {
    public final DartMessenger messenger;
    public final String channel;
    public final int replyId;
    public final ChannelRegistration registration;
    public final ByteBuffer message;
    public final long messageId;

    public MessageDispatch(DartMessenger messenger, String channel, int replyId, ChannelRegistration registration, ByteBuffer message, long messageId) {
        this.messenger = messenger;
        this.channel = channel;
        this.replyId = replyId;
        this.registration = registration;
        this.message = message;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        AsyncTrace.end(replyId, TraceLogger.format("PlatformChannel ScheduleHandler on " + channel));
        if (registration == null) {
            messenger.flutterJNI.invokePlatformMessageEmptyResponseCallback(replyId);
            return;
        }
        DartReplyHandler reply = new DartReplyHandler(messenger.flutterJNI, replyId);
        try {
            registration.handler.onMessage(message, reply);
        } catch (Exception | Error error) {
            // A handler that replied and then threw keeps its reply, and no second reply goes out
            // under the same id. The error itself is not rethrown.
            if (!reply.replied.get()) {
                reply.reply(null);
            }
        }
    }
}
