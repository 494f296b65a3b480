// Stand-in for Google's transport backend request: endpoint URL (d), the batch of events (e) and API key (f).
package B0;

import java.net.URL;

public final class f_2 {
    public final Object d;
    public final Object e;
    public final Object f;

    public f_2(URL endpoint, v0.i_2 events, String apiKey) {
        this.d = endpoint;
        this.e = events;
        this.f = apiKey;
    }
}
