/*
 * Any MediaRecorder error, whatever its what and extra codes, makes the plugin stop recording
 * through its normal stop path.
 */
package app.audio;

import android.media.MediaRecorder;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final AudioRecorderPlugin owner;
    public RecorderErrorListener(AudioRecorderPlugin plugin) {
        this.owner = plugin;
    }

    @Override
    public final void onError(MediaRecorder recorder, int what, int extra) {
        this.owner.stopRecording();
    }
}
