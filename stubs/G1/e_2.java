// Stand-in for a JSON encoder context: writes maps, lists and plain values to a writer (b).
package G1;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

public final class e_2 {
    public final JsonWriter b;
    private final boolean serializeNulls;
    private final Function<Object, Object> fallback;

    public e_2(Writer writer, String indent, boolean lenient, boolean serializeNulls, Function<Object, Object> fallback) {
        this.b = new JsonWriter(writer);
        b.setIndent(indent);
        b.setLenient(lenient);
        this.serializeNulls = serializeNulls;
        this.fallback = fallback;
    }

    /** Writes a batch as {"logRequest": [...]}. */
    public void f(v0.i_2 events) throws IOException, E1.b_2 {
        b.beginObject().name("logRequest");
        write(events.requests);
        b.endObject();
    }

    private void write(Object value) throws IOException, E1.b_2 {
        if (value == null) {
            b.nullValue();
        } else if (value instanceof Map<?, ?> map) {
            b.beginObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getValue() != null || serializeNulls) {
                    b.name(String.valueOf(entry.getKey()));
                    write(entry.getValue());
                }
            }
            b.endObject();
        } else if (value instanceof Iterable<?> list) {
            b.beginArray();
            for (Object item : list) {
                write(item);
            }
            b.endArray();
        } else if (value instanceof Number number) {
            b.value(number);
        } else if (value instanceof Boolean flag) {
            b.value(flag);
        } else if (value instanceof CharSequence || value instanceof Enum) {
            b.value(value.toString());
        } else {
            // Arrays, byte arrays included, reach this fallback here, unlike the library's
            // context, which writes arrays itself and looks up encoders registered per type before
            // its fallback.
            Object encoded = fallback == null ? null : fallback.apply(value);
            if (encoded == null) {
                throw new E1.b_2("Couldn't find encoder for type " + value.getClass().getCanonicalName());
            }
            write(encoded);
        }
    }

    /** Ends the document and flushes it. */
    public void h() throws IOException {
        b.flush();
    }
}
