// Stand-in for flutter_secure_storage's options: preferences file, key prefix, reset on error.
package securestorage;

public final class StorageOptions {
    public final String sharedPreferencesName;
    public final String keyPrefix;
    public final boolean resetOnError;

    public StorageOptions(String sharedPreferencesName, String keyPrefix, boolean resetOnError) {
        this.sharedPreferencesName = sharedPreferencesName;
        this.keyPrefix = keyPrefix;
        this.resetOnError = resetOnError;
    }

    public String getSharedPreferencesName() {
        return sharedPreferencesName;
    }
}
