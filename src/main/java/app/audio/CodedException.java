package app.audio;

public final class CodedException extends Exception {
    public final int code;
    public final String detail;
    /**
     * The first argument becomes code and the second detail, whatever the parameter names say.
     */
    public CodedException(int port, String code) {
        this.code = port;
        this.detail = code;
    }
}
