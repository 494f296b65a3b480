// Stand-in for Firebase's FirebaseApp: the default app.
package w1;

public final class f_2 {
    private static final f_2 DEFAULT = new f_2();

    /**
     * Always returns an instance here, unlike FirebaseApp.getInstance(), which throws before
     * initialization.
     */
    public static f_2 b() {
        return DEFAULT;
    }
}
