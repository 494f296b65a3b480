// Stand-in for the SQLite open-helper callback: the schema version and how to create and upgrade it.
package a2;

import android.database.sqlite.SQLiteDatabase;

public abstract class D_2 {
    public final int version;

    protected D_2(int version) {
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
