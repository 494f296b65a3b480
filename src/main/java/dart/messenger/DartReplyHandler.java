/*
 * Sends the platform's reply to one Dart message back through FlutterJNI under that message's
 * reply id. A second reply on the same instance throws instead of reaching Dart.
 */
package dart.messenger;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger.BinaryReply;

public final class DartReplyHandler implements BinaryReply {
    public final AtomicBoolean replied = new AtomicBoolean(false);
    public final FlutterJNI flutterJNI;
    public final int replyId;

    public DartReplyHandler(FlutterJNI flutterJNI, int replyId) {
        this.flutterJNI = flutterJNI;
        this.replyId = replyId;
    }

    @Override // BinaryMessenger.BinaryReply
    public final void reply(ByteBuffer byteBuffer) {
        // getAndSet makes the check and the marking one atomic step, so only one of two concurrent
        // callers passes.
        if (this.replied.getAndSet(true)) {
            throw new IllegalStateException("Reply already submitted");
        }
        // A null buffer is sent as an empty response; otherwise the buffer is read from its
        // current position.
        if (byteBuffer == null) {
            flutterJNI.invokePlatformMessageEmptyResponseCallback(replyId);
        } else {
            flutterJNI.invokePlatformMessageResponseCallback(replyId, byteBuffer, byteBuffer.position());
        }
    }
}
