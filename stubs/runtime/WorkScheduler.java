// Stand-in for Google's transport WorkScheduler: schedules the upload of a transport context's events.
package runtime;

public interface WorkScheduler {
    void a(w0.i_2 context, int attempt, boolean force);
}
