// Stand-in for a data encoder holder: d is the JSON encoder's settings.
package b2;

public final class h_2 {
    public final Object d;

    public h_2(G1.d_2 settings) {
        this.d = settings;
    }
}
