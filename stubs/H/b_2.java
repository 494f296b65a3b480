// Stand-in for the SQLite open-helper configuration: database name (d) and schema callback (e).
package H;

public final class b_2 {
    public final String d;
    public final a2.D_2 e;

    public b_2(String name, a2.D_2 callback) {
        this.d = name;
        this.e = callback;
    }
}
