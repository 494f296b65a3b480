// Stand-in for Flutter's MethodCall: field d is the method name, d(key) one named argument.
package k2;

import java.util.Map;

public final class j_2 {
    public final String d;
    public final Object e;

    public j_2(String method, Object arguments) {
        this.d = method;
        this.e = arguments;
    }

    /** The named argument, or null when the arguments are not a map or lack it. */
    @SuppressWarnings("unchecked")
    public <T> T d(String key) {
        return e instanceof Map ? (T) ((Map<?, ?>) e).get(key) : null;
    }
}
