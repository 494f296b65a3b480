// Stand-in for the Flutter engine's async trace sections (android.os.Trace).
package tracing;

import android.os.Trace;

public final class AsyncTrace {
    public static void begin(int cookie, String name) {
        Trace.beginAsyncSection(name, cookie);
    }

    public static void end(int cookie, String name) {
        Trace.endAsyncSection(name, cookie);
    }
}
