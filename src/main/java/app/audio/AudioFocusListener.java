/*
 * Pauses the plugin's playback on any loss of audio focus; all focus-loss codes (permanent,
 * transient, transient with ducking) are negative, while gains are positive.
 */
package app.audio;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioRecorderPlugin player;

    public AudioFocusListener(AudioRecorderPlugin player) {
        this.player = player;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (focusChange < 0) {
            this.player.pausePlayback();
        }
    }
}
