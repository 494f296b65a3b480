/*
 * Names a Dart function to run, by bundle path, function name and optional library name; the
 * two-argument constructor leaves the library name null. Equality and hashing use only bundle path
 * and function name, so entrypoints differing only in library name compare equal.
 */
package dart.messenger;

import text.Strings;

public final class DartEntrypoint {
    public final String bundlePath;
    public final String functionName;
    public final String libraryName;

    public DartEntrypoint(String bundlePath, String functionName) {
        this.bundlePath = bundlePath;
        this.libraryName = null;
        this.functionName = functionName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || DartEntrypoint.class != obj.getClass()) {
            return false;
        }
        DartEntrypoint dartEntrypoint = (DartEntrypoint) obj;
        if (this.bundlePath.equals(dartEntrypoint.bundlePath)) {
            return this.functionName.equals(dartEntrypoint.functionName);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For bundle hash b and function hash f the result is 31*b + f, with int overflow
        // wrapping.
        return this.functionName.hashCode() + (this.bundlePath.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return Strings.finish(new StringBuilder("DartEntrypoint( bundle path: ").append(this.bundlePath).append(", function: "), this.functionName, " )");
    }

    public DartEntrypoint(String bundlePath, String libraryName, String functionName) {
        this.bundlePath = bundlePath;
        this.libraryName = libraryName;
        this.functionName = functionName;
    }
}
