// Stand-in for the Flutter engine's injector check: the current engine environment.
package env;

public final class Environment {
    private static final Environment CURRENT = new Environment();

    public static Environment current() {
        return CURRENT;
    }
}
