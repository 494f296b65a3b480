/*
 * Runs when the plugin's media player finishes preparing. It requests transient audio focus,
 * starts playback, and resolves the plugin's pending call with null on success or with an
 * audio-busy message on failure.
 */
package app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioRecorderPlugin owner;

    public PlayerPreparedListener(AudioRecorderPlugin plugin) {
        this.owner = plugin;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        AudioRecorderPlugin plugin = this.owner;
        // Callbacks from any player other than the plugin's current one are ignored. A prepare
        // event from a replaced player therefore changes nothing.
        if (plugin.player == player) {
            plugin.playbackActive = true;
            try {
                // Transient focus on the music stream is requested; any answer but granted fails
                // the pending call instead of starting.
                if (plugin.audioManager.requestAudioFocus(plugin.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    throw new IllegalStateException();
                }
                player.start();
                plugin.completePending(null);
            } catch (Exception exception) {
                // A focus refusal and an exception from start() both end here with the same
                // message.
                plugin.completePending("Звук сейчас используется другим приложением.");
            }
        }
    }
}
