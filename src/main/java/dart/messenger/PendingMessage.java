/*
 * Keeps a buffer together with its replyId and messageId, so a handler can take it later under the
 * same ids Dart is waiting on.
 */
package dart.messenger;

import java.nio.ByteBuffer;

/** A message from Dart that arrived before its channel had a handler. */
public final class PendingMessage {
    public final ByteBuffer buffer;
    public final int replyId;
    public final long messageId;

    public PendingMessage(ByteBuffer buffer, int replyId, long messageId) {
        this.buffer = buffer;
        this.replyId = replyId;
        this.messageId = messageId;
    }
}
