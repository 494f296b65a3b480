// Stand-in for a native library loader's logger.
package linker;

public final class LoadLogger {
    public final int kind;

    public LoadLogger(int kind) {
        this.kind = kind;
    }
}
