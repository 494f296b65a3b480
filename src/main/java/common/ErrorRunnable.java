/*
 * Holds a Result and a message. When run, it fails the call with the code "picker", that message
 * and no details.
 */
package common;

import io.flutter.plugin.common.MethodChannel;

/** Answers the pick call on the UI thread with the "picker" error and the given text. */
public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final String message;

    public ErrorRunnable(int kind, MethodChannel.Result result, String message) {
        this.kind = kind;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        result.error("picker", message, null);
    }
}
