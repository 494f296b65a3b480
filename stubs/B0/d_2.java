// Stand-in for Firebase Messaging's token request: f the installations it rests on, r() asks again.
package B0;

import java.util.concurrent.Callable;

public final class d_2 {
    public final Object f;
    private final Callable<Object> request;

    public d_2(M1.d_2 installations, Callable<Object> request) {
        this.f = installations;
        this.request = request;
    }

    public Object r() {
        try {
            return request.call();
        } catch (Exception error) {
            throw new d1.f_2(error);
        }
    }
}
