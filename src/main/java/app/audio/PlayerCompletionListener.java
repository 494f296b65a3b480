/*
 * Runs when playback finishes and abandons the audio focus taken for it, passing the same focus
 * listener that was used in the request.
 */
package app.audio;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioRecorderPlugin owner;
    public PlayerCompletionListener(AudioRecorderPlugin plugin) {
        this.owner = plugin;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        AudioRecorderPlugin plugin = this.owner;
        plugin.audioManager.abandonAudioFocus(plugin.focusListener);
    }
}
