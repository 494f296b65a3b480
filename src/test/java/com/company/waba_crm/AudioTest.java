/*
 * Robolectric tests drive the audio method channel of a freshly set-up MainActivity as the Dart
 * side would, then inspect the plugin's recorder, player and focus listener directly. The call
 * helper sends one method and returns the decoded reply list. That list holds one element on
 * success, or code and message on error. Playback tests register media info with ShadowMediaPlayer
 * to fix each clip's duration and preparation delay. They then advance the main looper so
 * preparation or the load timeout can fire. Calls answered later use Dart.send and Dart.reply, so
 * a test can see the reply is still missing before time moves on.
 */
package com.company.waba_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String AUDIO = "kz.moldir.crm/audio";
    private MainActivity activity;

    @Before
    public void start() {
        // Every test gets a new activity built on a host prepared by Dart.start, so plugin state
        // never carries over between tests.
        activity = Dart.start(null);
    }

    /**
     * Reads the reply right after the looper idles, so it only suits methods that answer at once;
     * null means no answer yet.
     */
    private List<Object> call(String method, Object arguments) throws Exception {
        return Dart.call(activity, AUDIO, method, arguments);
    }

    /**
     * The file name carries the delay, so clips with different delays get separate data sources.
     * The file is created empty under the attachment folder, which is the only place play accepts,
     * as playFailures shows.
     */
    private String clip(int duration, int preparationDelay) throws IOException {
        File file = new File(activity.getAttachmentDir(), "clip" + preparationDelay + ".m4a");
        file.createNewFile();
        // ShadowMediaPlayer reports this duration and completes preparation preparationDelay ms
        // after prepareAsync, on the main looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
        return file.getPath();
    }

    @Test
    public void recordsStopsAndCancels() throws Exception {
        // Granting up front makes record start at once instead of opening a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, call("record", null).size());
        Map<String, Object> state = (Map<String, Object>) call("recordState", null).get(0);
        assertEquals(true, state.get("recording"));
        // The recording lands in the attachment folder, the same folder play accepts paths from.
        assertTrue(activity.audioPlugin.recordingFile.getParentFile().equals(activity.getAttachmentDir()));
        // A second record while one runs is refused.
        assertEquals("audio", call("record", null).get(0));
        // Called again while one runs, startRecording releases the earlier recorder first.
        MediaRecorder first = activity.audioPlugin.recorder;
        // Calling startRecording directly skips the busy check that the channel's record method
        // applies. The Result is ignored because only the recorder's state is checked.
        activity.audioPlugin.startRecording(new MethodChannel.Result() {
            public void success(Object result) {}
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        });
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        // Nothing was captured, so no file of more than 100 bytes comes back.
        assertNull(call("stopRecord", null).get(0));
        // stopRecord drops the recorder, while the file stays until cancelRecord clears it.
        assertNull(activity.audioPlugin.recorder);
        call("cancelRecord", null);
        assertNull(activity.audioPlugin.recordingFile);
    }

    @Test
    public void recordAsksForTheMicrophoneAndFollowsTheAnswer() throws Exception {
        // No permission is granted here, so record opens a request and holds its reply; the id is
        // kept to read that reply later.
        int first = Dart.send(activity.flutterJNI, AUDIO, "record", null);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The callback below must carry this same request code for the pending record to be
        // answered.
        assertEquals(731, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Busy while the request is open.
        assertEquals("audio", call("record", null).get(0));
        // Denial answers the held call with error code microphone, not a success.
        activity.onRequestPermissionsResult(731, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("microphone", Dart.reply(activity.flutterJNI, first).get(0));

        // A new activity: this one's permission request was never closed by the system.
        activity = Dart.start(null);
        int second = Dart.send(activity.flutterJNI, AUDIO, "record", null);
        // The permission is granted on the application as well as reported granted in the
        // callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(731, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The record sent before the callback now answers with a one-element success list.
        assertEquals(1, Dart.reply(activity.flutterJNI, second).size());
        assertNotNull(activity.audioPlugin.recorder);
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        // A 5000 ms clip whose preparation finishes 10 ms after it starts.
        String path = clip(5000, 10);
        int play = Dart.send(activity.flutterJNI, AUDIO, "play", Map.of("path", path));
        // Null because preparation is still pending after the idle inside send.
        assertNull(Dart.reply(activity.flutterJNI, play));
        // Twenty milliseconds passes the 10 ms delay, so preparation completes and the held play
        // call is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, Dart.reply(activity.flutterJNI, play).size());
        Map<String, Object> state = (Map<String, Object>) call("state", null).get(0);
        assertEquals(true, state.get("playing"));
        assertEquals(5000, state.get("duration"));

        call("pause", null);
        assertFalse(activity.audioPlugin.player.isPlaying());
        // The prepared clip resumes instead of loading again.
        assertEquals(1, call("play", Map.of("path", path)).size());
        assertTrue(activity.audioPlugin.player.isPlaying());
        // The position ends at 5000, the clip's end, not 999999.
        call("seek", Map.of("position", 999999));
        assertEquals(5000, activity.audioPlugin.player.getCurrentPosition());
        // Focus loss pauses.
        activity.audioPlugin.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.audioPlugin.player.isPlaying());

        // After stop, state reports no path and position 0.
        call("stop", null);
        state = (Map<String, Object>) call("state", null).get(0);
        assertNull(state.get("path"));
        assertEquals(0, state.get("position"));
    }

    @Test
    public void playFailures() throws Exception {
        // Outside the cache folder.
        File outside = new File(activity.getFilesDir(), "x.m4a");
        outside.createNewFile();
        // A file under getFilesDir, outside the attachment folder, is refused with code audio
        // before any loading.
        assertEquals("audio", call("play", Map.of("path", outside.getPath())).get(0));

        // The clip never prepares: the load timeout answers.
        int slow = Dart.send(activity.flutterJNI, AUDIO, "play", Map.of("path", clip(1000, -1)));
        // Fifteen seconds is enough for the load timeout to fire; the half-made player is then
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("audio", Dart.reply(activity.flutterJNI, slow).get(0));
        assertNull(activity.audioPlugin.player);

        // The player reports an error while loading.
        int broken = Dart.send(activity.flutterJNI, AUDIO, "play", Map.of("path", clip(1000, -2)));
        // The error listener fires while the clip is still loading; the reply's message is at
        // index 1.
        shadowOf(activity.audioPlugin.player).invokeErrorListener(1, 0);
        assertEquals("Не удалось воспроизвести запись.", Dart.reply(activity.flutterJNI, broken).get(1));

        // Focus is refused when the clip is ready.
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // The clip prepares at once, so the focus refusal is what decides the answer.
        List<Object> refused = call("play", Map.of("path", clip(1000, 0)));
        assertEquals("Звук сейчас используется другим приложением.", refused.get(1));

        // The data source cannot be opened.
        File missing = new File(activity.getAttachmentDir(), "bad.m4a");
        missing.createNewFile();
        // setDataSource throws IOException for this path, giving the open-failure message instead
        // of the playback one.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new IOException("unreadable"));
        assertEquals("Не удалось открыть запись. Повторите загрузку.", call("play", Map.of("path", missing.getPath())).get(1));
    }
}
