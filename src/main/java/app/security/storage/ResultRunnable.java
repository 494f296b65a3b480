package app.security.storage;

import java.util.List;
import java.util.Map;

import V1.i_2;

/** Answers the pick call on the UI thread: the list for pickMultiple, else the single file or null. */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final i_2 result;
    public final List<Map<String, Object>> files;
    public final boolean allowMultiple;

    public ResultRunnable(int kind, i_2 result, List<Map<String, Object>> files, boolean allowMultiple) {
        this.kind = kind;
        this.result = result;
        this.files = files;
        this.allowMultiple = allowMultiple;
    }

    @Override
    public final void run() {
        if (allowMultiple) {
            result.d(files);
        } else {
            result.d(files.isEmpty() ? null : files.get(0));
        }
    }
}
