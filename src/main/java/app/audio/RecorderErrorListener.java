package app.audio;

import android.media.MediaRecorder;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final AudioRecorderPlugin owner;
    public RecorderErrorListener(AudioRecorderPlugin status) {
        this.owner = status;
    }

    @Override
    public final void onError(MediaRecorder localMediaRecorder, int result, int status) {
        // Any recorder error stops recording; the what and extra codes are ignored.
        this.owner.stopRecording();
    }
}
