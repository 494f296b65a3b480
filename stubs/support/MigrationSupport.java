// Stand-in for flutter_secure_storage's migration helpers.
package support;

import android.content.SharedPreferences;

import store.StorageSession;

public final class MigrationSupport {
    /** Removes the backup copies (keys starting with the backup prefix and the key prefix). */
    public static void deleteBackup(SharedPreferences preferences, String backup, StorageSession session, String keyPrefix) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(backup + keyPrefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
