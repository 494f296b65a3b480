/*
 * Declares a contract of nine methods that take integer ids, coordinates, a flag and request
 * objects.
 */
package app.clipboard;

public interface i_2 {
    void b(boolean enabled);

    void d(int id, double x, double y);

    void e(int id, int value);

    void h(g_2 request);

    void m(int id);

    void p(f_2 request);

    void q(int id);

    long r(f_2 request);

    void s(h_2 request, C0.g_2 callback);
}
