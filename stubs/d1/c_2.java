// Stand-in for Play services' OnCompleteListener.
package d1;

public interface c_2 {
    void g(n_2 task);
}
