// Stand-in for an executor that posts to the helper's main-thread Handler (its third slot).
package executors;

import android.os.Handler;

import app.security.storage.SecureStorageHelper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final int kind;
    public final SecureStorageHelper owner;

    public MainThreadExecutor(int kind, SecureStorageHelper owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void execute(Runnable command) {
        ((Handler) owner.third).post(command);
    }
}
