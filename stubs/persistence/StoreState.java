// Stand-in for DataStore's state: the data read and its version.
package persistence;

public final class StoreState {
    public final Object data;
    public final int version;

    public StoreState(Object data, int version) {
        this.data = data;
        this.version = version;
    }
}
