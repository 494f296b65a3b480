// Stand-in for Google's transport runtime logging: tags get the "TRuntime." prefix.
package X;

import android.util.Log;

public final class G_2 {
    public static String x(String tag) {
        return "TRuntime." + tag;
    }

    public static void r(String tag, String message, Exception error) {
        Log.e(x(tag), message, error);
    }

    public static void o(String tag, String format, Object argument) {
        Log.d(x(tag), String.format(format, argument));
    }
}
