// Stand-in for the framework SQLite open helper: the database lives in the no-backup folder when asked.
package I;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class i_2 extends SQLiteOpenHelper implements H.d_2 {
    private final a2.D_2 callback;

    /**
     * allowDataLossOnRecovery is ignored here, unlike androidx, which may delete and recreate a
     * database it cannot open.
     */
    public i_2(Context context, String name, a2.D_2 callback, boolean useNoBackupDirectory, boolean allowDataLossOnRecovery) {
        super(context, useNoBackupDirectory ? new File(context.getNoBackupFilesDir(), name).getPath() : name, null, callback.version);
        this.callback = callback;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        callback.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        callback.onUpgrade(database, oldVersion, newVersion);
    }
}
