// Stand-in for a view filter of the Flutter engine's platform views: whether a view is excluded.
package q2;

import android.view.View;

public interface c_2 {
    boolean b(View view);
}
