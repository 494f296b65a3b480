/*
 * Two engine callbacks tied together by replyId: a message from Dart that needs an answer, and
 * Dart's answer to an earlier platform message.
 */
package dart.messenger;

import java.nio.ByteBuffer;

/** What the engine calls on the platform side: a message from Dart, and Dart's reply to a message sent to it. */
public interface MessengerDelegate {
    void handleMessageFromDart(String channel, ByteBuffer message, int replyId, long messageId);

    void handlePlatformMessageResponse(int replyId, ByteBuffer reply);
}
