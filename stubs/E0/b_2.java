// Stand-in for Google's transport runtime CriticalSection callback (run under the store's lock).
package E0;

public interface b_2 {
    Object d();
}
