package app.audio;

/**
 * FileReadTask forwards this message unchanged as the error text.
 */
public final class UnsafeFileException extends Exception {

    public UnsafeFileException(String message) {
        super(message);
    }

    // Same as the one-argument constructor; the int argument is not used.
    public UnsafeFileException(String message, int ignored) {
        super(message);
    }
}
