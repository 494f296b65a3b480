package app.audio;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioRecorderPlugin owner;
    public PlayerCompletionListener(AudioRecorderPlugin status) {
        this.owner = status;
    }

    @Override
    public final void onCompletion(MediaPlayer status) {
        AudioRecorderPlugin plugin = this.owner;
        // Completion only releases audio focus; no other player or plugin state changes here.
        plugin.audioManager.abandonAudioFocus(plugin.focusListener);
    }
}
