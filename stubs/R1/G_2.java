// Stand-in for Firebase's wakeful intent holder: an intent keeps its wake lock until it is completed.
package R1;

import android.content.Intent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class G_2 {
    public static final Set<Intent> held = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /** Completes a wakeful intent: its wake lock is let go. */
    public static void b(Intent intent) {
        held.remove(intent);
    }
}
