// Stand-in for Flutter's BasicMessageChannel: only its Reply, the answer to a message sent to Dart.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    private BasicMessageChannel() {
    }

    public interface Reply {
        void reply(Object reply);
    }
}
