// Stand-in for Play services' task executor type.
package d1;

import java.util.concurrent.Executor;

public interface m_2 extends Executor {
}
