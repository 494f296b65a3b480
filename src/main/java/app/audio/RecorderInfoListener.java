package app.audio;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final AudioRecorderPlugin owner;
    public RecorderInfoListener(AudioRecorderPlugin status) {
        this.owner = status;
    }

    @Override
    public final void onInfo(MediaRecorder player, int result, int localMediaRecorder) {
        // 800 and 801 mean the maximum duration or maximum file size was reached, so recording
        // stops.
        if (result == 800 || result == 801) {
            this.owner.stopRecording();
        }
    }
}
