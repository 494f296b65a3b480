// Stand-in for the task type of Google's Play services that the messaging library hands out
// (lock a, listener queue b, complete c, canceled d, result e, exception f).
package d1;

import java.util.ArrayList;
import java.util.List;

public class n_2 {
    /** The listeners waiting for the task; they run once it is complete. */
    public final class Listeners {
        private final List<k_2> waiting = new ArrayList<>();

        public void c(k_2 registration) {
            synchronized (a) {
                waiting.add(registration);
            }
        }
    }

    public final Object a = new Object();
    public final Listeners b = new Listeners();
    public boolean c;
    public boolean d;
    public Object e;
    public Exception f;

    /** Completes the task with its result. */
    public void c(Object result) {
        synchronized (a) {
            c = true;
            e = result;
        }
        m();
    }

    public void fail(Exception exception) {
        synchronized (a) {
            c = true;
            f = exception;
        }
        m();
    }

    public boolean h() {
        synchronized (a) {
            return c && !d && f == null;
        }
    }

    /**
     * Before completion this gives null, where Play services throws IllegalStateException.
     */
    public Object f() {
        synchronized (a) {
            if (f != null) {
                throw new f_2(f);
            }
            return e;
        }
    }

    public Exception e() {
        synchronized (a) {
            return f;
        }
    }

    /** Runs the waiting listeners when the task is complete. */
    public void m() {
        List<k_2> ready;
        synchronized (a) {
            if (!c) {
                return;
            }
            ready = new ArrayList<>(b.waiting);
            b.waiting.clear();
        }
        for (k_2 registration : ready) {
            registration.executor.execute(() -> registration.listener.g(this));
        }
    }
}
