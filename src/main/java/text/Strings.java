/*
 * One static helper that appends a value and a closing text to the caller's builder, changing it
 * in place. It returns the builder's whole contents, not just the appended part.
 */
package text;

public final class Strings {
    private Strings() {
    }

    /** Appends the value and the closing text, and returns the whole string. */
    public static String finish(StringBuilder builder, String value, String end) {
        return builder.append(value).append(end).toString();
    }
}
