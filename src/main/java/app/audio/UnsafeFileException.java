package app.audio;

/**
 * FileReadTask forwards this message unchanged as the error text.
 */
public final class UnsafeFileException extends Exception {

    public UnsafeFileException(String str) {
        super(str);
    }

    // Same as the one-argument constructor; the int argument is not used.
    public UnsafeFileException(String str, int ignored) {
        super(str);
    }
}
