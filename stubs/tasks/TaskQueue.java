// Stand-in for the Flutter engine's platform task queue: messages run on the main looper.
package tasks;

import android.os.Handler;
import android.os.Looper;

public final class TaskQueue {
    public final int kind;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TaskQueue(int kind) {
        this.kind = kind;
    }
}
