// Stand-in for a JSON encoder's settings: indent (a), lenient (b), whether null map values are
// written (c), and the fallback that turns any other object into a map, list or plain value (d).
package G1;

import java.util.function.Function;

public final class d_2 {
    public final String a;
    public final boolean b;
    public final boolean c;
    public final Function<Object, Object> d;

    public d_2(String indent, boolean lenient, boolean serializeNulls, Function<Object, Object> fallback) {
        this.a = indent;
        this.b = lenient;
        this.c = serializeNulls;
        this.d = fallback;
    }
}
