// Stand-in for a native library loader.
package nativeload;

public final class SystemLibraryLoader {
    public final int kind;

    public SystemLibraryLoader(int kind) {
        this.kind = kind;
    }
}
