// Stand-in for a dependency-injection provider.
package providers;

public interface Provider {
    Object get();
}
