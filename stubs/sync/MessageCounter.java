// Stand-in for the DataStore actor's count of queued messages.
package sync;

import java.util.concurrent.atomic.AtomicInteger;

public final class MessageCounter extends AtomicInteger {
    public final int kind;

    public MessageCounter(int kind) {
        this.kind = kind;
    }
}
