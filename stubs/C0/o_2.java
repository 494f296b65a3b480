// Stand-in for Google's transport work initializer: the store (b) and the scheduler (c) of uploads.
package C0;

import runtime.WorkScheduler;

public final class o_2 {
    public final Object b;
    public final WorkScheduler c;

    public o_2(D0.h_2 store, WorkScheduler scheduler) {
        this.b = store;
        this.c = scheduler;
    }
}
