/*
 * Parses a MIME type into a clipboard content format.
 */
package app.clipboard;

import common.Strings;

public enum ClipboardContentFormat {
    PLAIN_TEXT;

    /**
     * PLAIN_TEXT is returned only when mimeType is exactly "text/plain"; any other value, null
     * included, finishes the loop and throws.
     */
    public static ClipboardContentFormat a(String mimeType) {
        for (ClipboardContentFormat type : values()) {
            if ("text/plain".equals(mimeType)) {
                return type;
            }
        }
        // NoSuchFieldException is checked, so it is raised undeclared.
        throw sneakyThrow(new NoSuchFieldException(Strings.format("No such ClipboardContentFormat: ", mimeType)));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
