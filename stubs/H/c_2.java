// Stand-in for the SQLite open-helper factory interface.
package H;

public interface c_2 {
    d_2 c(b_2 configuration);
}
