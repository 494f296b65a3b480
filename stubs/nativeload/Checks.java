// Stand-in for a null check.
package nativeload;

import java.util.Objects;

public final class Checks {
    public static void verify(Object value) {
        Objects.requireNonNull(value);
    }
}
