// Stand-in for flutter_secure_storage's storage: values kept in preferences, encrypted by its cipher.
package securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.security.storage.SecureStorageHelper;

import ciphers.StorageCipher;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;

import store.StorageSession;

public final class SecureStorage {
    public static final String ALGORITHM_MARKER = "FlutterSecureStorage.algorithm";

    /** The device keystore entry that wraps the storage key. */
    public static final class KeyStoreKey {
        public final String alias;

        KeyStoreKey(String alias) {
            this.alias = alias;
        }

        public void delete() throws Exception {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        }
    }

    /** Makes the storage cipher from a wrapping cipher; the wrapping key lives in the device keystore. */
    public final class CipherFactory {
        public final String alias;

        public CipherFactory(String alias) {
            this.alias = alias;
        }

        public StorageCipher createCipher(Context context, Cipher cipher) throws Exception {
            return new SecureStorageHelper(context, cipher, options);
        }

        public boolean hasStoredKey() throws Exception {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        }

        public KeyStoreKey getKeyStoreKey(Context context) {
            return new KeyStoreKey(alias);
        }
    }

    public final Context context;
    public final StorageOptions options;
    public final CipherFactory cipherFactory;
    public StorageCipher cipher;

    public SecureStorage(Context context, StorageOptions options, String keyAlias) {
        this.context = context;
        this.options = options;
        this.cipherFactory = new CipherFactory(keyAlias);
    }

    /** Writes each value, encrypted and Base64-encoded, under the key prefix. */
    public static void encryptAll(Map<?, ?> data, SharedPreferences preferences, StorageCipher cipher) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            byte[] encrypted = cipher.encrypt(String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8));
            editor.putString(String.valueOf(entry.getKey()), Base64.encodeToString(encrypted, Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Could not write the encrypted values");
        }
    }

    public static void finishMigration(StorageSession session) {
        session.migrating = false;
    }

    public void updateAlgorithmMarkers(StorageSession session) {
        session.preferences.edit().putString(ALGORITHM_MARKER, cipherFactory.alias).commit();
    }

    public void deleteAll(StorageSession session, StorageCallback callback) {
        if (session.preferences.edit().clear().commit()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new IllegalStateException("Could not delete the stored values"));
        }
    }
}
