// Stand-in for Google's transport EventStore type.
package store;

public interface EventStore {
}
