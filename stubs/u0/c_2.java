// Stand-in for Google's transport backend settings: the JSON encoder (a) and read timeout in ms (g).
package u0;

public final class c_2 {
    public final b2.h_2 a;
    public final int g;

    public c_2(b2.h_2 encoder, int readTimeout) {
        this.a = encoder;
        this.g = readTimeout;
    }
}
