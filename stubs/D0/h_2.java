// Stand-in for Google's transport event store: a real SQLite database with the events, the dropped
// event counts and the global metrics state. d is the clock, f the settings (d: the events' maximum age in ms).
package D0;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class h_2 implements store.EventStore {
    public interface Clock {
        long d();
    }

    public static final class Settings {
        public final long d;

        public Settings(long maxAgeMillis) {
            this.d = maxAgeMillis;
        }
    }

    /** The schema the store's queries name. */
    public static final a2.D_2 SCHEMA = new a2.D_2(1) {
        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)");
            database.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
            database.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
            database.execSQL("INSERT INTO global_log_event_state VALUES (0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    };

    public final Clock d;
    public final Settings f;
    private final H.d_2 helper;

    public h_2(H.d_2 helper, Clock clock, Settings settings) {
        this.helper = helper;
        this.d = clock;
        this.f = settings;
    }

    public SQLiteDatabase a() {
        return helper.getWritableDatabase();
    }

    /** Runs the cursor through the callback and closes it. */
    public static Object D(Cursor cursor, B0.b_2 callback) {
        try {
            return callback.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Adds dropped events of a log source to its count for the reason. */
    public void w(int count, z0.c_2 reason, String logSource) {
        SQLiteDatabase database = a();
        database.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", new Object[]{logSource, reason.ordinal()});
        database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?", new Object[]{count, logSource, reason.ordinal()});
    }

    /** The transport contexts that the query names: those with stored events. */
    public Object h(A1.m_2 query) {
        List<w0.i_2> contexts = new ArrayList<>();
        try (Cursor cursor = a().rawQuery("SELECT DISTINCT transport_name FROM events ORDER BY transport_name", new String[0])) {
            while (cursor.moveToNext()) {
                contexts.add(new w0.i_2(cursor.getString(0)));
            }
        }
        return contexts;
    }
}
