// Stand-in for Play services' TaskExecutors: a is the main-thread executor.
package d1;

import android.os.Handler;
import android.os.Looper;

public final class i_2 {
    public static final m_2 a = new m_2() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
}
