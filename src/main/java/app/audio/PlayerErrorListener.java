package app.audio;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioRecorderPlugin owner;
    public PlayerErrorListener(AudioRecorderPlugin status) {
        this.owner = status;
    }

    @Override
    public final boolean onError(MediaPlayer localMediaRecorder, int result, int status) {
        // The pending call is answered before stopping; returning true marks the error handled, so
        // OnCompletion is not called.
        this.owner.completePending("Не удалось воспроизвести запись.");
        this.owner.stopPlayback();
        return true;
    }
}
