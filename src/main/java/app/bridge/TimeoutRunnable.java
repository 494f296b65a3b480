/*
 * A Runnable bound to one AudioRecorderPlugin. run passes the retry message to completePending
 * before it calls stopPlayback, so the waiting play call is answered before playback is torn down.
 */
package app.bridge;

import app.audio.AudioRecorderPlugin;

/** Fires when a clip has not prepared in time: the pending play call gets the "audio" error and playback stops. */
public final class TimeoutRunnable implements Runnable {
    public final int kind;
    public final AudioRecorderPlugin plugin;

    public TimeoutRunnable(int kind, AudioRecorderPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        plugin.completePending("Запись не загрузилась вовремя. Повторите попытку.");
        plugin.stopPlayback();
    }
}
