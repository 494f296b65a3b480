// Stand-in for Google's transport SynchronizationGuard type.
package locking;

public interface Guard {
}
