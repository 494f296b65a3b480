package app.audio;

import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioRecorderPlugin owner;

    public PlayerPreparedListener(AudioRecorderPlugin status) {
        this.owner = status;
    }

    @Override
    public final void onPrepared(MediaPlayer status) {
        AudioRecorderPlugin plugin = this.owner;
        // Callbacks from a player that is no longer the plugin's current one are ignored.
        if (plugin.player == status) {
            plugin.playbackActive = true;
            try {
                // Transient focus on the music stream is requested; any answer but granted (1)
                // fails the pending call instead of starting.
                if (plugin.audioManager.requestAudioFocus(plugin.focusListener, 3, 2) != 1) {
                    throw new IllegalStateException();
                }
                status.start();
                plugin.completePending(null);
            } catch (Exception exception) {
                plugin.completePending("Звук сейчас используется другим приложением.");
            }
        }
    }
}
