// Stand-in for flutter_secure_storage's result callback.
package securestorage;

public interface StorageCallback {
    void onSuccess(Object result);

    void onError(Exception error);
}
