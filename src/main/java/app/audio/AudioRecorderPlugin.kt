/*
 * Records microphone audio to AAC files in the app cache and controls a MediaPlayer, with calls
 * arriving over a Flutter method channel through PluginHandler. Recording and playback share this
 * object's mutable fields, so startRecording first tears down playback and any earlier recorder. A
 * waiting call is kept in pendingResult and answered at most once by completePending, which also
 * cancels the timeout task posted on the main-thread handler.
 */
package app.audio

import android.app.Activity
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import app.bridge.PluginHandler
import app.bridge.TimeoutRunnable
import com.company.waba_crm.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID

class AudioRecorderPlugin(
    activity: MainActivity,
    messenger: BinaryMessenger,
) {
    @JvmField
    val activity: Activity = activity

    val channel = MethodChannel(messenger, "kz.moldir.crm/audio")

    @JvmField
    var recorder: MediaRecorder? = null

    @JvmField
    var recordingFile: File? = null

    @JvmField
    var lastResult: MethodChannel.Result? = null

    @JvmField
    var player: MediaPlayer? = null

    @JvmField
    var pendingResult: MethodChannel.Result? = null

    @JvmField
    var playbackActive = false

    @JvmField
    var currentSource: String? = null

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    val timeoutTask = TimeoutRunnable(8, this)

    @JvmField
    val audioManager = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager

    @JvmField
    val focusListener = AudioFocusListener(this)

    init {
        channel.setMethodCallHandler(PluginHandler(11, this))
    }

    /**
     * Clears pendingResult before replying, so a repeated call finds null and does nothing. A null
     * errorMessage sends success; any other value sends an "audio" error carrying it.
     */
    fun completePending(errorMessage: String?) {
        handler.removeCallbacks(timeoutTask)
        pendingResult.also { pendingResult = null }?.apply {
            if (errorMessage == null) success(null) else error(
                "audio",
                errorMessage,
                null
            )
        }
    }

    /**
     * Pauses only while playbackActive is set and the player reports playing, but gives up audio
     * focus either way. Unlike stopPlayback, it keeps the player.
     */
    fun pausePlayback() {
        if (playbackActive && player?.isPlaying == true) {
            player?.pause()
        }
        audioManager.abandonAudioFocus(focusListener)
    }

    fun stopPlayback() {
        // Fails any waiting call before the player is released.
        completePending("Воспроизведение остановлено.")
        playbackActive = false
        player?.release()
        player = null
        currentSource = null
        audioManager.abandonAudioFocus(focusListener)
    }

    fun startRecording(result: MethodChannel.Result) {
        try {
            stopPlayback()
            // Stops and releases an earlier recorder, so it does not keep the microphone.
            stopRecording()
            val directory = File(activity.cacheDir, "attachments").apply { mkdirs() }
            // Deletes the previous recording before a new random name is chosen.
            recordingFile?.delete()
            recordingFile = File(directory, "voice-${UUID.randomUUID()}.m4a")
            val activeRecorder = MediaRecorder()
            recorder = activeRecorder
            activeRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                // Mono at 48 kHz and 96 kbit/s, capped at 600,000 ms (10 minutes) or 16,777,216
                // bytes (16 MiB).
                setAudioSamplingRate(48_000)
                setAudioEncodingBitRate(96_000)
                setMaxDuration(600_000)
                setMaxFileSize(16_777_216L)
                setOutputFile(recordingFile!!.path)
                setOnInfoListener(RecorderInfoListener(this@AudioRecorderPlugin))
                setOnErrorListener(RecorderErrorListener(this@AudioRecorderPlugin))
                // MediaRecorder needs prepare after every setter and before start, or it throws
                // IllegalStateException.
                prepare()
                start()
            }
            result.success(null)
        } catch (e: Exception) {
            // Releases the half-configured recorder and resets the field to null.
            stopRecording()
            result.error(
                "microphone",
                "Микрофон недоступен. Проверьте разрешение и повторите запись.",
                null,
            )
        }
    }

    /**
     * Detaches the recorder before stopping it. If stop throws, for example when nothing was
     * captured, the file is deleted and null is returned. With no active recorder, it returns the
     * path of the existing file again when that file is large enough.
     */
    fun stopRecording(): String? {
        val activeRecorder = recorder
        recorder = null
        if (activeRecorder != null) {
            try {
                activeRecorder.stop()
            } catch (e: Exception) {
                recordingFile?.delete()
            }
            activeRecorder.release()
        }
        // Files of 100 bytes or less are treated as empty recordings.
        return recordingFile
            ?.takeIf { it.isFile && it.length() > 100 }
            ?.absolutePath
    }
}
