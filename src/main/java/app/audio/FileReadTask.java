/*
 * Copies the selected attachment URIs through the activity and answers a Flutter method call with
 * the outcome. run passes the URI list, the activity's byte cap and an over-limit message to
 * copyAttachments, then posts a ResultRunnable holding the copy result and the multiple-selection
 * flag. On any exception it posts an ErrorRunnable instead, so each run posts exactly one runnable
 * to the UI thread.
 */
package app.audio;

import app.security.storage.ResultRunnable;

import com.company.waba_crm.MainActivity;

import java.util.List;

import common.ErrorRunnable;
import io.flutter.plugin.common.MethodChannel;

public final class FileReadTask implements Runnable {
    public final MainActivity activity;
    public final boolean allowMultiple;
    public final MethodChannel.Result callback;
    public final List uris;

    public FileReadTask(MainActivity context, List list, MethodChannel.Result result, boolean allowMultiple) {
        this.activity = context;
        this.uris = list;
        this.callback = result;
        this.allowMultiple = allowMultiple;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        List list = this.uris;
        MethodChannel.Result result = this.callback;
        boolean allowMultiple = this.allowMultiple;
        try {
            activity.runOnUiThread(new ResultRunnable(1, result, activity.copyAttachments(list, MainActivity.MAX_ATTACHMENT_BYTES, "Общий размер файлов не должен превышать 300 МБ."), allowMultiple));
        } catch (Exception exception) {
            String format;
            // An UnsafeFileException passes its own message to the caller. Any other exception is
            // replaced by a fixed generic message rather than the exception's own text.
            if (exception instanceof UnsafeFileException) {
                format = exception.getMessage();
            } else {
                format = "Не удалось безопасно прочитать выбранные файлы.";
            }
            activity.runOnUiThread(new ErrorRunnable(12, result, format));
        }
    }
}
