// Stand-in for the Flutter engine's trace helpers (android.os.Trace, whose names are at most 127 characters).
package profiling;

import android.os.Trace;

public final class TraceLogger {
    public static String format(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    public static void beginSection(String name) {
        Trace.beginSection(format(name));
    }
}
