/*
 * One static helper that joins two strings with no separator.
 */
package common;

public final class Strings {
    private Strings() {
    }

    /** Joins a message and the value it names. */
    public static String format(String message, String value) {
        return message + value;
    }
}
