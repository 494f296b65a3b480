package common;

import V1.i_2;

/** Answers the pick call on the UI thread with the "picker" error and the given text. */
public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final i_2 result;
    public final String message;

    public ErrorRunnable(int kind, i_2 result, String message) {
        this.kind = kind;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        result.a("picker", message, null);
    }
}
