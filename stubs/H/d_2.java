// Stand-in for the SQLite open-helper interface.
package H;

import android.database.sqlite.SQLiteDatabase;

public interface d_2 {
    SQLiteDatabase getWritableDatabase();
}
