// Stand-in for flutter_secure_storage's migration request.
package securestorage;

import android.content.SharedPreferences;

import store.StorageSession;

public final class MigrationRequest {
    public final StorageCallback callback;
    public final SecureStorage storage;
    public final StorageSession session;
    public final SharedPreferences preferences;
    /** The prefix of the backup copies of the values. */
    public final String backup;

    public MigrationRequest(StorageCallback callback, SecureStorage storage, StorageSession session, SharedPreferences preferences, String backup) {
        this.callback = callback;
        this.storage = storage;
        this.session = session;
        this.preferences = preferences;
        this.backup = backup;
    }
}
