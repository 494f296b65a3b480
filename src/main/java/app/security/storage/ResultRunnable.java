/*
 * Carries the picked-file maps and the Result of the Dart call, so that one Runnable can deliver
 * the answer. run sends the whole list when allowMultiple is set, and otherwise sends the first
 * map.
 */
package app.security.storage;

import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/** Answers the pick call on the UI thread: the list for pickMultiple, else the single file or null. */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final List<Map<String, Object>> files;
    public final boolean allowMultiple;

    public ResultRunnable(int kind, MethodChannel.Result result, List<Map<String, Object>> files, boolean allowMultiple) {
        this.kind = kind;
        this.result = result;
        this.files = files;
        this.allowMultiple = allowMultiple;
    }

    @Override
    public final void run() {
        if (allowMultiple) {
            result.success(files);
        } else {
            // Example: with two files and allowMultiple false, only the first map is sent. An
            // empty list is answered with null instead of failing on get(0).
            result.success(files.isEmpty() ? null : files.get(0));
        }
    }
}
