// Stand-in for Google's transport backend response: status, redirect target and the wait before the next request.
package u0;

import java.net.URL;

public final class b_2 {
    public final int status;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public b_2(int status, URL redirect, long nextRequestWaitMillis) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
