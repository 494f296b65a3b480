// Stand-in for Google's transport client metrics: dropped event counts by log source and reason.
package z0;

import java.util.Map;

public final class a_2 {
    /** The count a log source starts from. */
    public static final int e = 0;

    public final String appNamespace;
    public final Map<String, Map<c_2, Long>> droppedBySource;

    public a_2(String appNamespace, Map<String, Map<c_2, Long>> droppedBySource) {
        this.appNamespace = appNamespace;
        this.droppedBySource = droppedBySource;
    }
}
