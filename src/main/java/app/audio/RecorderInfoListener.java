/*
 * Stops the plugin's recording when MediaRecorder reports that a configured maximum duration or
 * maximum file size was reached. All other info events, including approaching-limit notices, are
 * ignored.
 */
package app.audio;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final AudioRecorderPlugin owner;
    public RecorderInfoListener(AudioRecorderPlugin plugin) {
        this.owner = plugin;
    }

    @Override
    public final void onInfo(MediaRecorder recorder, int what, int extra) {
        // Reaching the maximum duration or maximum file size stops recording.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            this.owner.stopRecording();
        }
    }
}
