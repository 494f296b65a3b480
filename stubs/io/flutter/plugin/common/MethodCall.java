// Stand-in for Flutter's MethodCall: the method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when the arguments are not a map or lack it. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Arguments that are neither null nor a Map give null here, whereas Flutter also reads a
        // JSONObject and throws ClassCastException for any other type.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
