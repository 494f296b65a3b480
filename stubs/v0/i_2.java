// Stand-in for Google's transport batched log request: the log requests to upload.
package v0;

import java.util.List;

public final class i_2 {
    public final List<?> requests;

    public i_2(List<?> requests) {
        this.requests = requests;
    }
}
