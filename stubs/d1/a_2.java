// Stand-in for Play services' Continuation.
package d1;

import java.io.IOException;

public interface a_2 {
    Object i(n_2 task) throws IOException;
}
