// Stand-in for DataStore: its data, the coordinator that serialises writes, and the cached state.
package persistence;

import java.util.concurrent.locks.ReentrantLock;

public final class PersistentStore {
    public final class Coordinator {
        private final ReentrantLock lock = new ReentrantLock();

        public Object lock(InitTasksBlock block) {
            lock.lock();
            try {
                return block.run();
            } finally {
                lock.unlock();
            }
        }
    }

    public final class Cache {
        public StoreState current;

        public void update(StoreState state) {
            current = state;
        }
    }

    public Object data;
    public int version;
    public final Coordinator coordinator = new Coordinator();
    public final Cache cache = new Cache();

    public PersistentStore(Object data) {
        this.data = data;
    }

    /**
     * The locked flag is ignored and the state is built from the in-memory data and version,
     * whereas DataStore reads its file.
     */
    public static Object readState(PersistentStore store, boolean locked) {
        return new StoreState(store.data, store.version);
    }
}
