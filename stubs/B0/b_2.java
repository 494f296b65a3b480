// Stand-in for Google's transport metrics loader: reads (log_source, reason, events_dropped_count)
// rows into the map by source and builds the client metrics from the builder's namespace (first).
package B0;

import android.database.Cursor;

import app.security.storage.SecureStorageHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class b_2 {
    public final D0.h_2 store;
    public final Map<Object, Object> bySource;
    public final SecureStorageHelper builder;
    public final int kind;

    public b_2(D0.h_2 store, Map<Object, Object> bySource, SecureStorageHelper builder, int kind) {
        this.store = store;
        this.bySource = bySource;
        this.builder = builder;
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    public Object apply(Cursor cursor) {
        z0.c_2[] reasons = z0.c_2.values();
        while (cursor.moveToNext()) {
            int code = cursor.getInt(1);
            z0.c_2 reason = code >= 0 && code < reasons.length ? reasons[code] : z0.c_2.REASON_UNKNOWN;
            Map<z0.c_2, Long> counts = (Map<z0.c_2, Long>) bySource.computeIfAbsent(cursor.getString(0), source -> new LinkedHashMap<>());
            counts.merge(reason, cursor.getLong(2), Long::sum);
        }
        Map<String, Map<z0.c_2, Long>> result = new LinkedHashMap<>();
        bySource.forEach((source, counts) -> result.put((String) source, (Map<z0.c_2, Long>) counts));
        // Only the namespace and per-source counts are set here; the library's loader also adds
        // the time window and global storage metrics.
        return new z0.a_2((String) builder.first, result);
    }
}
