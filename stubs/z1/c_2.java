// Stand-in for a Firebase component factory: builds a component from its container.
package z1;

public interface c_2 {
    Object f(B0.d_2 container);
}
