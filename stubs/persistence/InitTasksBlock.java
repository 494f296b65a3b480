// Stand-in for DataStore's init-task block: applies each init task (the helper's third slot) to the
// data in order, stores the result, and reads the new state.
package persistence;

import app.security.storage.SecureStorageHelper;

import java.util.List;
import java.util.function.UnaryOperator;

public final class InitTasksBlock {
    public final PersistentStore store;
    public final SecureStorageHelper helper;

    public InitTasksBlock(PersistentStore store, SecureStorageHelper helper, Object continuation) {
        this.store = store;
        this.helper = helper;
    }

    @SuppressWarnings("unchecked")
    public Object run() {
        Object data = store.data;
        for (Object task : (List<?>) helper.third) {
            data = ((UnaryOperator<Object>) task).apply(data);
        }
        if (data != store.data) {
            store.data = data;
            store.version++;
        }
        return PersistentStore.readState(store, true);
    }
}
