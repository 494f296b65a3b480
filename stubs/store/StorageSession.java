// Stand-in for flutter_secure_storage's session over its preferences, with the migration flag.
package store;

import android.content.SharedPreferences;

public final class StorageSession {
    public final SharedPreferences preferences;
    public boolean migrating = true;

    public StorageSession(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
