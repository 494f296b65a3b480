/*
 * Hosts the app and builds its messaging stack. onCreate creates the JNI bridge and the messenger,
 * then builds the audio plugin, the files channel handler and the push helper on that one
 * messenger, and only then restores the stored share queue. Shared files are copied into the
 * cache's attachments folder, queued in pendingShares and written through to preferences, so they
 * outlive the process. Activity and permission results (401 picker, 731 microphone, 501
 * notifications) are routed to the pending Result held in pendingCallback, audioPlugin.lastResult
 * or pushHelper.third. That field is cleared before the call is answered.
 */
package com.company.waba_crm;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import app.audio.AudioRecorderPlugin;
import app.audio.FileReadTask;
import app.audio.PushNotifier;
import app.audio.UnsafeFileException;
import app.bridge.PluginHandler;
import app.security.storage.SecureStorageHelper;

import dart.messenger.DartMessenger;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: joins the Dart side's three method channels to their handlers over the engine's
 * message transport, and passes Android's results, intents and lifecycle on to them.
 */
public class MainActivity extends Activity {
    /** Picked or shared files: at most this many bytes (300 × 1024 × 1024, the 300 MB of the error message) in total. */
    public static final long MAX_ATTACHMENT_BYTES = 314572800L;

    /** Shares waiting for the Dart side; guarded by itself, as is pendingUris. */
    public final List<Map<String, Object>> pendingShares = new ArrayList<>();
    /** Ids of the queued shares already handed out by takeShared. */
    public final Set<String> pendingUris = new HashSet<>();
    /**
     * The Result of the pick call that is waiting on request 401. onActivityResult takes it and
     * clears it together with multiSelect.
     */
    public MethodChannel.Result pendingCallback;
    /**
     * Whether that pick is answered with a list. Every 401 result resets it to false.
     */
    public boolean multiSelect;
    /** The document and audio types a chat attachment may have, besides images and videos. */
    public final String[] allowedMimeTypes = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/zip",
            "text/plain",
            "text/csv",
            "audio/*",
    };

    /**
     * Both are created in onCreate. The messenger is set as the bridge's platform message handler,
     * and every plugin and channel below is built on it.
     */
    public FlutterJNI flutterJNI;
    public DartMessenger messenger;
    public AudioRecorderPlugin audioPlugin;
    public SecureStorageHelper pushHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterJNI = new FlutterJNI();
        messenger = new DartMessenger(flutterJNI);
        // The messenger is registered with the bridge before the plugins and channels are built on
        // it.
        flutterJNI.setPlatformMessageHandler(messenger);
        audioPlugin = new AudioRecorderPlugin(this, messenger);
        new MethodChannel(messenger, "kz.moldir.crm/files").setMethodCallHandler(new PluginHandler(12, this));
        pushHelper = new SecureStorageHelper(this, messenger);
        // The queue is restored before takeShare runs, so a new share is appended after the
        // restored ones and the rewrite in persistQueue keeps both.
        loadQueue();
        // A share is taken once: a restore or a reopen from Recents hands back the launch intent of a
        // share that was already taken, so only a fresh launch's intent is read.
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            takeShare(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // intent.
        setIntent(intent);
        pushHelper.handleIntent(intent, true);
        takeShare(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PushNotifier is told the chat is in the foreground here. onPause clears the flag before
        // calling super.
        PushNotifier.INSTANCE.setChatActive(true);
    }

    @Override
    protected void onPause() {
        PushNotifier.INSTANCE.setChatActive(false);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 401) {
            return;
        }
        // The pending call and the flag are taken and cleared first, even for a cancelled picker.
        // A later pick then finds no stale callback, and each call is answered at most once.
        MethodChannel.Result callback = pendingCallback;
        boolean multiple = multiSelect;
        pendingCallback = null;
        multiSelect = false;
        if (callback == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A cancelled picker (anything but RESULT_OK) or a missing data intent leaves the list
        // empty, and the call is answered with null below.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A multi-select returns ClipData, while a single pick may carry only getData. When
            // ClipData is present, getData is not read.
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount(); index++) {
                    uris.add(clip.getItemAt(index).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // When nothing was picked, the call is answered with null at once, without starting a
        // reader thread.
        if (uris.isEmpty()) {
            callback.success(null);
            return;
        }
        // Reading runs on a new thread instead of the UI thread. FileReadTask gets the activity,
        // the URIs, the callback and the multiple flag.
        new Thread(new FileReadTask(this, uris, callback, multiple)).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read. An empty array, which Android returns for an
        // interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 731) {
            // The Result saved when recording was requested is taken and cleared, so a repeated
            // callback finds nothing and returns.
            MethodChannel.Result result = audioPlugin.lastResult;
            audioPlugin.lastResult = null;
            if (result == null) {
                return;
            }
            if (granted) {
                audioPlugin.startRecording(result);
            } else {
                result.error("microphone", "Микрофон недоступен. Проверьте разрешение и повторите запись.", null);
            }
        } else if (requestCode == 501) {
            MethodChannel.Result result = (MethodChannel.Result) pushHelper.third;
            pushHelper.third = null;
            if (result != null) {
                // The answer is the current notification setting, whatever this request's result,
                // so Dart sees the real state.
                result.success(PushNotifier.INSTANCE.areNotificationsAllowed(this));
            }
        }
    }

    /** Queues a SEND or SEND_MULTIPLE share (its text and copies of its files) for the Dart side. */
    private void takeShare(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            if (stream != null) {
                uris.add(stream);
            }
        } else {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
            if (streams != null) {
                uris.addAll(streams);
            }
        }
        // The text is read for both actions, so a share that carries only text still queues, with
        // an empty file list.
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        List<Map<String, Object>> files;
        try {
            // If the copy fails or the files exceed MAX_ATTACHMENT_BYTES together, the whole share
            // is dropped. By then copyAttachments has already removed any copies it made.
            files = copyAttachments(uris, MAX_ATTACHMENT_BYTES, "Общий размер файлов не должен превышать 300 МБ.");
        } catch (Exception error) {
            Log.w("MainActivity", "Shared files were not taken", error);
            return;
        }
        // A share with neither files nor text is not queued.
        if (files.isEmpty() && (text == null || text.length() == 0)) {
            return;
        }
        Map<String, Object> share = new HashMap<>();
        // A fresh random id is made for each share, so two identical shares are still separate
        // entries.
        share.put("share_id", UUID.randomUUID().toString());
        share.put("text", text != null ? text.toString() : null);
        share.put("files", files);
        // The share is added and persisted under the same lock, so the stored queue matches the
        // list. persistQueue takes the lock again, which Java allows for the thread that already
        // holds it.
        synchronized (pendingShares) {
            pendingShares.add(share);
            persistQueue();
        }
    }

    /** Writes the share queue to preferences; false when the write failed. */
    public boolean persistQueue() {
        // The JSONObject constructor turns the files list into a nested array and a null text into
        // JSON null. loadQueue reads both back with optJSONArray and isNull.
        JSONArray queue = new JSONArray();
        synchronized (pendingShares) {
            for (Map<String, Object> share : pendingShares) {
                queue.put(new JSONObject(share));
            }
        }
        // commit writes synchronously on the caller's thread and reports whether the write
        // succeeded.
        return getSharedPreferences("crm_share_queue", MODE_PRIVATE).edit().putString("queue", queue.toString()).commit();
    }

    private void loadQueue() {
        // When nothing is stored, the queue starts empty.
        String stored = getSharedPreferences("crm_share_queue", MODE_PRIVATE).getString("queue", null);
        if (stored == null) {
            return;
        }
        try {
            JSONArray queue = new JSONArray(stored);
            synchronized (pendingShares) {
                for (int index = 0; index < queue.length(); index++) {
                    JSONObject entry = queue.getJSONObject(index);
                    Map<String, Object> share = new HashMap<>();
                    // getString and getLong throw when a field is missing. The catch then keeps
                    // the shares added before the bad entry and skips it and everything after it.
                    share.put("share_id", entry.getString("share_id"));
                    // isNull is true both for JSON null and for a missing key, so either one
                    // restores null text.
                    share.put("text", entry.isNull("text") ? null : entry.getString("text"));
                    List<Map<String, Object>> files = new ArrayList<>();
                    // optJSONArray gives null when files is absent, and the loop condition treats
                    // that as no files.
                    JSONArray storedFiles = entry.optJSONArray("files");
                    for (int at = 0; storedFiles != null && at < storedFiles.length(); at++) {
                        JSONObject file = storedFiles.getJSONObject(at);
                        Map<String, Object> copy = new HashMap<>();
                        copy.put("path", file.getString("path"));
                        copy.put("name", file.getString("name"));
                        copy.put("mime", file.isNull("mime") ? null : file.getString("mime"));
                        copy.put("size", file.getLong("size"));
                        files.add(copy);
                    }
                    share.put("files", files);
                    pendingShares.add(share);
                }
            }
        } catch (JSONException error) {
            Log.w("MainActivity", "The stored share queue is unreadable", error);
        }
    }

    /**
     * Copies each content URI into the attachment folder under a safe unique name. Past maxBytes in
     * total, or on any failure, the copies made are removed; past maxBytes the message is thrown.
     */
    public List<Map<String, Object>> copyAttachments(List uris, long maxBytes, String message) throws Exception {
        List<Map<String, Object>> files = new ArrayList<>();
        List<File> copies = new ArrayList<>();
        File directory = getAttachmentDir();
        // total runs across all URIs, so the limit applies to their sum. Example: with a 300 MiB
        // limit, a 200 MiB file followed by a 150 MiB file fails partway through the second, and
        // both copies are deleted.
        long total = 0;
        try {
            for (Object item : uris) {
                Uri uri = (Uri) item;
                // A URI with any scheme other than content aborts the whole batch.
                if (!"content".equals(uri.getScheme())) {
                    throw new IOException("Not a content URI: " + uri);
                }
                String name = displayName(uri);
                // The random UUID prefix keeps two files with the same display name from
                // overwriting each other.
                File copy = new File(directory, UUID.randomUUID() + "-" + name);
                // The copy is recorded before anything is written to it, so a half-written copy is
                // deleted on failure too.
                copies.add(copy);
                try (InputStream input = getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(copy)) {
                    // openInputStream may return null. The output stream opened alongside it is
                    // still closed by try-with-resources.
                    if (input == null) {
                        throw new IOException("Cannot open " + uri);
                    }
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        // The limit is checked before each write, so no chunk past the limit
                        // reaches the disk.
                        if (total > maxBytes) {
                            throw new UnsafeFileException(message);
                        }
                        output.write(buffer, 0, read);
                    }
                }
                Map<String, Object> file = new HashMap<>();
                file.put("path", copy.getAbsolutePath());
                file.put("name", name);
                file.put("mime", getContentResolver().getType(uri));
                // size is the length of the copy on disk, not a size reported by the provider.
                file.put("size", copy.length());
                files.add(file);
            }
        } catch (Exception error) {
            for (File copy : copies) {
                copy.delete();
            }
            throw error;
        }
        return files;
    }

    /** The file's display name with path separators and unusual characters replaced. */
    private String displayName(Uri uri) {
        String name = null;
        // DISPLAY_NAME is the only column requested, so it is column 0.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // The provider cannot say; the URI's last segment is used.
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Every character except letters, digits, dot, underscore, space and hyphen becomes _, and
        // leading dots and spaces are stripped. Example: ../a b?.pdf becomes .._a b_.pdf and then
        // _a b_.pdf.
        String safe = name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}._ -]", "_").replaceAll("^[. ]+", "");
        // A name that ends up empty, such as "...", falls back to file.
        return safe.isEmpty() ? "file" : safe;
    }

    /** The canonical file when it lies inside the attachment folder, else null. */
    public File resolveAttachmentFile(String path) throws IOException {
        if (path == null) {
            return null;
        }
        // The canonical path resolves .. and symbolic links. For example, attachments/../x
        // resolves outside the folder and gets null.
        File file = new File(path).getCanonicalFile();
        // The trailing separator keeps a sibling folder such as attachments2 from matching the
        // prefix.
        String directory = getAttachmentDir().getCanonicalPath() + File.separator;
        return file.getPath().startsWith(directory) ? file : null;
    }

    /** Deletes the attachment folder's files: all of them, or those older than a day. */
    public void cleanupStaleFiles(boolean all) {
        File[] files = getAttachmentDir().listFiles();
        // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now. Without all, only files
        // modified before the cutoff are deleted.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        // listFiles returns null when the folder cannot be listed, and an empty array is used
        // instead. Subfolders are skipped by isFile.
        for (File file : files != null ? files : new File[0]) {
            if (file.isFile() && (all || file.lastModified() < cutoff)) {
                file.delete();
            }
        }
    }

    public File getAttachmentDir() {
        // mkdirs runs on every call so the folder exists even after the cache has been cleared.
        // Its result is ignored.
        File directory = new File(getCacheDir(), "attachments");
        directory.mkdirs();
        return directory;
    }
}
