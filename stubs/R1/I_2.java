// Stand-in for Firebase's queued service intent: b is the task completed once the intent is handled.
package R1;

import android.content.Intent;

public final class I_2 {
    public final Intent intent;
    public final d1.n_2 b = new d1.n_2();

    public I_2(Intent intent) {
        this.intent = intent;
    }
}
