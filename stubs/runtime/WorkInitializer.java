// Stand-in for Google's transport WorkInitializer: what it is built from.
package runtime;

import java.util.concurrent.Executor;

import locking.Guard;
import store.EventStore;

public final class WorkInitializer {
    public final Executor executor;
    public final EventStore store;
    public final WorkScheduler scheduler;
    public final Guard guard;

    public WorkInitializer(Executor executor, EventStore store, WorkScheduler scheduler, Guard guard) {
        this.executor = executor;
        this.store = store;
        this.scheduler = scheduler;
        this.guard = guard;
    }
}
