/*
 * On any player error, fails the pending call with a playback-failure message and then stops
 * playback. Returning true marks the error as handled, so the completion listener is not invoked.
 */
package app.audio;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioRecorderPlugin owner;
    public PlayerErrorListener(AudioRecorderPlugin plugin) {
        this.owner = plugin;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        this.owner.completePending("Не удалось воспроизвести запись.");
        this.owner.stopPlayback();
        return true;
    }
}
