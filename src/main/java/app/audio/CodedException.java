/*
 * Checked exception carrying an integer code and a text detail, both fixed at construction.
 */
package app.audio;

public final class CodedException extends Exception {
    public final int code;
    public final String detail;
    public CodedException(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }
}
