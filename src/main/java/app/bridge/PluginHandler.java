/*
 * Implements several callback interfaces in one class: the int kind picks a branch in each method
 * and payload holds the object that branch casts and works on. Flutter method calls enter through
 * onMethodCall, where kind 11 drives voice recording and clip playback on an AudioRecorderPlugin,
 * kind 12 serves the shared-file queue, file picker, attachment and link calls on a MainActivity,
 * and other kinds manage push settings through a SecureStorageHelper. The remaining methods serve
 * as task continuations (g, i), transactional database steps (d), one gzipped JSON POST (a), a
 * view class filter (b), a database helper factory (c) and a key-event reply (reply). Most calls
 * answer their MethodChannel.Result at once, but the picker, the permission requests, clip loading
 * and the push info call park it in payload fields to be answered later.
 */
package app.bridge;

import N0.F_2;

import R1.I_2;

import X.G_2;

import a2.D_2;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import com.company.waba_crm.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.AudioRecorderPlugin;
import app.audio.ChatNotificationChannel;
import app.audio.PlayerCompletionListener;
import app.audio.PlayerErrorListener;
import app.audio.PlayerPreparedListener;
import app.audio.PushTokenCallback;
import app.audio.PushNotifier;

import app.security.storage.SecureStorageHelper;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/** One callback object for several interfaces; {@link #kind} selects the behaviour and {@link #payload} holds the captured state. */
public final class PluginHandler implements E0.b_2, d1.a_2, d1.c_2, H.c_2, MethodChannel.MethodCallHandler, BasicMessageChannel.Reply, q2.c_2, z1.c_2 {
    /**
     * Kinds used here are 0–2 and any other in d(), 4 and any other in i(), 6, 7 and any other in
     * g(), and 11, 12 and any other in onMethodCall(). payload must have the type that branch casts
     * to, or a ClassCastException is thrown.
     */
    public final int kind;
    /**
     * Owned by the creator and never replaced here, but several branches change its fields, such
     * as share queues, pending results, the player and the active chat id holder.
     */
    public final Object payload;

    public PluginHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Handles the file and link calls: the shared-file queue ({@code takeShared}/{@code ackShared}), the file picker
     * ({@code pick}/{@code pickMultiple}), opening attachments and links, and the cache directory.
     */
    private void handleDocumentCall(MethodCall call, MethodChannel.Result result) {
        // Kind 12 is the only caller, so payload must be the activity for this branch.
        MainActivity activity = (MainActivity) payload;
        String method = call.method;
        // A null method name becomes "", which matches no case and ends in notImplemented.
        switch (method == null ? "" : method) {
            case "takeShared" -> {
                // Locking on pendingShares guards both pendingShares and pendingUris here and in
                // ackShared. pendingUris holds the ids already handed out but not yet
                // acknowledged.
                synchronized (activity.pendingShares) {
                    // Returns the first share whose share_id is a String and not yet handed out.
                    // Example: queue [A with id a already handed out, B with id b] gives B and
                    // adds b to pendingUris; a second call then returns null.
                    for (Map<String, Object> share : activity.pendingShares) {
                        Object shareId = share.get("share_id");
                        String id = shareId instanceof String ? (String) shareId : null;
                        if (id != null && !activity.pendingUris.contains(id)) {
                            // Mark the share as handed out so it is not returned twice.
                            Object finalShareId = share.get("share_id");
                            String sid = finalShareId instanceof String ? (String) finalShareId : null;
                            if (sid != null) activity.pendingUris.add(sid);
                            result.success(share);
                            return;
                        }
                    }
                    // Reached when the queue is empty or every share has been handed out or lacks
                    // a String id.
                    result.success(null);
                }
            }
            case "ackShared" -> {
                // Flutter confirms the share was taken over; drop its queue entry.
                String shareId = call.argument("share_id");
                // A missing or blank id is refused with the share_id error and the queue is left
                // unchanged.
                if (shareId != null && !StringsKt.isBlank(shareId)) {
                    boolean persisted;
                    synchronized (activity.pendingShares) {
                        // Snapshot before we mutate so a failed persistence attempt can roll the in-memory queue back.
                        List<Map<String, Object>> sharesSnapshot = CollectionsKt.toMutableList(activity.pendingShares);
                        Set<String> idsSnapshot = CollectionsKt.toMutableSet(activity.pendingUris);
                        // Every entry with this id is removed, so duplicates in the queue all go
                        // at once.
                        final Iterator<Map<String, Object>> iterator = activity.pendingShares.iterator();
                        while (iterator.hasNext()) {
                            if (Intrinsics.areEqual(iterator.next().get("share_id"), shareId)) {
                                iterator.remove();
                            }
                        }
                        // The handed-out mark is dropped too, so a later share reusing the id can
                        // be returned again by takeShared.
                        activity.pendingUris.remove(shareId);
                        // Persist the remaining queue; roll the in-memory queue back if that failed.
                        persisted = activity.persistQueue();
                        if (!persisted) {
                            activity.pendingShares.clear();
                            activity.pendingShares.addAll(sharesSnapshot);
                            activity.pendingUris.clear();
                            activity.pendingUris.addAll(idsSnapshot);
                        }
                    }
                    // The result is sent after the lock is released, so Flutter is never answered
                    // while the queue is held.
                    if (persisted) {
                        result.success(null);
                    } else {
                        result.error("share_storage", "Не удалось обновить очередь отправки.", null);
                    }
                } else {
                    result.error("share_id", "Некорректная очередь отправки.", null);
                }
            }
            case "pick", "pickMultiple" -> {
                final boolean multi = Intrinsics.areEqual(call.method, "pickMultiple");
                // While pendingCallback is non-null every further pick or pickMultiple call is
                // refused with busy.
                if (activity.pendingCallback != null) {
                    result.error("busy", "Файл уже выбирается.", null);
                } else {
                    // The result and the multi flag are stored before the picker starts, because
                    // the answer comes later through the activity result for request code 401.
                    activity.pendingCallback = result;
                    activity.multiSelect = multi;
                    try {
                        final var picker = new Intent("android.intent.action.OPEN_DOCUMENT");
                        picker.addCategory("android.intent.category.OPENABLE");
                        picker.setType("*/*");
                        // Images and videos are always offered; the other allowed types are appended after them.
                        final String[] baseMimes = {"image/*", "video/*"};
                        final ArrayList<String> extraMimes = new ArrayList<>();
                        // Example: allowedMimeTypes [image/png, application/pdf, text/plain] gives
                        // extraMimes [application/pdf, text/plain], because image and video types
                        // are already covered by the two wildcards.
                        for (String mime : activity.allowedMimeTypes) {
                            if (!StringsKt.startsWith(mime, "image/", false) && !StringsKt.startsWith(mime, "video/", false)) {
                                extraMimes.add(mime);
                            }
                        }
                        final String[] mimeTypes = Arrays.copyOf(baseMimes, extraMimes.size() + 2);
                        for (int index = 0; index < extraMimes.size(); index++) {
                            mimeTypes[index + 2] = extraMimes.get(index);
                        }
                        picker.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
                        picker.putExtra("android.intent.extra.ALLOW_MULTIPLE", multi);
                        activity.startActivityForResult(picker, 401);
                    } catch (Exception exception) {
                        // Clearing the stored result on failure keeps the next pick from being
                        // refused as busy.
                        activity.pendingCallback = null;
                        activity.multiSelect = false;
                        result.error("picker", "Не удалось открыть выбор файла.", null);
                    }
                }
            }
            case "open" -> {
                try {
                    // resolveAttachmentFile maps the path argument to a file; a null result or
                    // anything that is not a regular file ends in the viewer error.
                    final File file = activity.resolveAttachmentFile(call.argument("path"));
                    if (file == null || !file.isFile()) {
                        throw new IllegalArgumentException();
                    } else {
                        // The content uri uses the package name plus ".files" as authority;
                        // getUriForFile throws when no provider with that authority covers the
                        // file, which also ends in the viewer error.
                        final var uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                        final String mimeType = call.argument("mime");
                        // A missing mime falls back to application/octet-stream, and the read
                        // grant lets the app chosen in the chooser open the content uri.
                        final var intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, mimeType != null ? mimeType : "application/octet-stream").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "Открыть вложение"));
                        result.success(null);
                    }
                } catch (Exception exception) {
                    result.error("viewer", "Не удалось открыть файл. Установите приложение для этого типа документов.", null);
                }
            }
            case "openUrl" -> {
                try {
                    final String raw = call.argument("url");
                    if (raw == null) throw new IllegalArgumentException();
                    final Uri uri = Uri.parse(raw);
                    // Only http(s) links with a host, without user info, whitespace, control characters or backslashes are opened.
                    final String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
                    // Scheme must be http or https in any case, the host non-blank, and user info
                    // absent or empty. A link with a user part before the host, or with an ftp
                    // scheme, is refused here.
                    boolean safe = ArraysKt.toSet(new String[]{"http", "https"}).contains(scheme) && uri.getHost() != null && !StringsKt.isBlank(uri.getHost()) && (uri.getUserInfo() == null || uri.getUserInfo().length() == 0);
                    if (safe) {
                        for (int index = 0; index < raw.length(); index++) {
                            char character = raw.charAt(index);
                            // Characters below space are control characters; any one of them, or
                            // any whitespace anywhere in the raw string, refuses the link.
                            if (CharsKt.isWhitespace(character) || character < ' ') {
                                safe = false;
                                break;
                            }
                        }
                    }
                    // The backslash test runs on the raw string, so a backslash anywhere refuses
                    // the link even if the parsed uri looks valid.
                    if (safe && raw.indexOf('\\') < 0) {
                        activity.startActivity(new Intent("android.intent.action.VIEW", uri).addCategory("android.intent.category.BROWSABLE"));
                        result.success(null);
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception failure) {
                    result.error("browser", "Не удалось открыть ссылку.", null);
                }
            }
            case "cacheDirectory" -> {
                // cleanupStaleFiles(false) runs before the directory path is returned, so callers
                // get a directory that has just been tidied.
                activity.cleanupStaleFiles(false);
                result.success(activity.getAttachmentDir().getAbsolutePath());
            }
            default -> result.notImplemented();
        }
    }

    /** Sends one gzipped JSON request to the transport endpoint and maps the outcome to a response. */
    public u0.b_2 a(B0.f_2 request) throws IOException {
        try {
            final u0.c_2 config = (u0.c_2) payload;
            final URL endpoint = (URL) request.d;
            String requestTag = G_2.x("CctTransportBackend");
            if (Log.isLoggable(requestTag, Log.INFO)) {
                Log.i(requestTag, String.format("Making request to: %s", endpoint));
            }
            HttpURLConnection http = (HttpURLConnection) endpoint.openConnection();
            // The connect timeout is fixed at 30 s, while the read timeout comes from config.g.
            http.setConnectTimeout(30000);
            http.setReadTimeout(config.g);
            http.setDoOutput(true);
            // Redirects are not followed automatically; 301, 302 and 307 are returned with their
            // Location so the caller decides whether to resend.
            http.setInstanceFollowRedirects(false);
            http.setRequestMethod("POST");
            http.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
            http.setRequestProperty("Content-Encoding", "gzip");
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("Accept-Encoding", "gzip");

            // The API key header is sent only when the request carries a key.
            final String key = (String) request.f;
            if (key != null) {
                http.setRequestProperty("X-Goog-Api-Key", key);
            }

            // The nested try blocks close gzip before os and attach any close failure as
            // suppressed to the first error, as try-with-resources would.
            try {
                final OutputStream os = http.getOutputStream();
                try {
                    final GZIPOutputStream gzip = new GZIPOutputStream(os);
                    try {
                        final b2.h_2 codec = config.a;
                        final v0.i_2 events = (v0.i_2) request.e;
                        BufferedWriter encoderWriter = new BufferedWriter(new OutputStreamWriter(gzip));
                        G1.d_2 encoder = (G1.d_2) codec.d;
                        G1.e_2 jsonWriter = new G1.e_2(encoderWriter, encoder.a, encoder.b, encoder.c, encoder.d);
                        jsonWriter.f(events);
                        // h() is called after f(events) and before the flush, so whatever it
                        // writes is in the stream before gzip is closed.
                        jsonWriter.h();
                        jsonWriter.b.flush();
                    } catch (Throwable throwable) {
                        try {
                            gzip.close();
                        } catch (Throwable suppressed) {
                            throwable.addSuppressed(suppressed);
                        }
                        throw throwable;
                    }
                    // Closing the gzip stream writes its trailer, which must happen before the
                    // response code is read or the server gets a truncated body.
                    gzip.close();
                } catch (Throwable throwable) {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Throwable suppressed) {
                            throwable.addSuppressed(suppressed);
                        }
                    }
                    throw throwable;
                }
                if (os != null) {
                    os.close();
                }
            } catch (ConnectException | UnknownHostException error) {
                G_2.r("CctTransportBackend", "Couldn't open connection, returning with 500", error);
                return new u0.b_2(500, null, 0L);
            } catch (E1.b_2 | IOException error) {
                G_2.r("CctTransportBackend", "Couldn't encode request, returning with 400", error);
                return new u0.b_2(400, null, 0L);
            }

            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout passes.
            int responseCode = http.getResponseCode();
            String statusTag = G_2.x("CctTransportBackend");
            if (Log.isLoggable(statusTag, Log.INFO)) {
                Log.i(statusTag, String.format("Status Code: %d", responseCode));
            }
            G_2.o("CctTransportBackend", "Content-Type: %s", http.getHeaderField("Content-Type"));
            G_2.o("CctTransportBackend", "Content-Encoding: %s", http.getHeaderField("Content-Encoding"));

            // Example: a 307 reply with a Location header gives u0.b_2(307, that URL, 0).
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == 307) {
                return new u0.b_2(responseCode, new URL(http.getHeaderField("Location")), 0L);
            }

            // Any other non-200 status, such as 429 or 503, is returned as is with no URL and zero
            // wait.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new u0.b_2(responseCode, null, 0L);
            }

            final InputStream input = http.getInputStream();
            u0.b_2 response;
            try {
                // The body is decompressed only when the server marks it as gzip; otherwise the
                // raw stream is parsed.
                final InputStream is = "gzip".equals(http.getHeaderField("Content-Encoding")) ? new GZIPInputStream(input) : input;
                try {
                    // v0.m_2.a parses the JSON body, and its field a is taken as the wait value of
                    // the response.
                    long nextRequestWaitMillis = v0.m_2.a(new BufferedReader(new InputStreamReader(is))).a;
                    response = new u0.b_2(responseCode, null, nextRequestWaitMillis);
                } catch (Throwable throwable) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Throwable suppressed) {
                            throwable.addSuppressed(suppressed);
                        }
                    }
                    throw throwable;
                }
                if (is != null) {
                    is.close();
                }
            } catch (Throwable throwable) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                }
                throw throwable;
            }
            if (input != null) {
                input.close();
            }
            return response;
        } catch (Throwable undeclared) {
            // rethrow lets any checked throwable leave unchanged although the method only declares
            // IOException.
            throw rethrow(undeclared);
        }
    }

    @Override
    public boolean b(View view) {
        for (Class<?> excluded : (Class<?>[]) payload) {
            if (excluded.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public H.d_2 c(H.b_2 configuration) {
        Context context = (Context) payload;
        String name = (String) configuration.d;
        D_2 callback = (D_2) configuration.e;
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new I.i_2(context, name, callback, true, true);
    }

    @Override
    public Object d() {
        final int c1 = kind;
        final Object owner = payload;
        switch (c1) {
            case 0: {
                D0.h_2 store = (D0.h_2) owner;
                int defaultCount = z0.a_2.e;
                // The helper and the map start empty and are handed with the store to the B0.b_2
                // row callback, which D0.h_2.D applies to the query cursor.
                var updater = new SecureStorageHelper(18, false);
                updater.second = null;
                updater.third = new ArrayList<>();
                updater.fourth = null;
                updater.first = "";
                var incrementBySdk = new HashMap<>();
                final SQLiteDatabase database = store.a();
                database.beginTransaction();
                try {
                    // The value D0.h_2.D builds from the cursor is cast to z0.a_2 and returned
                    // after the commit.
                    z0.a_2 counts = (z0.a_2) D0.h_2.D(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new B0.b_2(store, incrementBySdk, updater, 3));
                    database.setTransactionSuccessful();
                    return counts;
                } finally {
                    database.endTransaction();
                }
            }
            case 1: {
                final D0.h_2 store = (D0.h_2) owner;
                // Example: store.d.d() returning 1,000,000 and store.f.d of 600,000 give a cutoff
                // of 400,000, so only events with timestamp_ms below 400,000 are counted and
                // deleted.
                long cutoff = store.d.d() - store.f.d;
                final SQLiteDatabase database = store.a();
                database.beginTransaction();
                try {
                    String[] selection = {String.valueOf(cutoff)};
                    Cursor counts = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", selection);
                    try {
                        while (counts.moveToNext()) {
                            int count = counts.getInt(0);
                            String transportName = counts.getString(1);
                            // Each transport's count is recorded as MESSAGE_TOO_OLD in the same
                            // transaction as the delete, so both commit together or neither does.
                            store.w(count, z0.c_2.MESSAGE_TOO_OLD, transportName);
                        }
                    } finally {
                        counts.close();
                    }
                    int n = database.delete("events", "timestamp_ms < ?", selection);
                    database.setTransactionSuccessful();
                    // Returns the number of rows the delete removed.
                    return n;
                } finally {
                    database.endTransaction();
                }
            }
            case 2: {
                final D0.h_2 store = (D0.h_2) ((C0.l_2) owner).i;
                final SQLiteDatabase database = store.a();
                database.beginTransaction();
                try {
                    // Clearing the dropped counts and stamping last_metrics_upload_ms share one
                    // transaction, so a failure leaves both as they were.
                    SQLiteStatement resetStatement = database.compileStatement("DELETE FROM log_event_dropped");
                    resetStatement.execute();
                    // The concatenated value is the long from store.d.d(), not caller text.
                    SQLiteStatement markStatement = database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.d.d());
                    markStatement.execute();
                    database.setTransactionSuccessful();
                    return null;
                } finally {
                    database.endTransaction();
                }
            }
            default: {
                C0.o_2 scheduler = (C0.o_2) owner;
                // Every w0.i_2 that the store's h returns for the A1.m_2(7) argument is passed to
                // scheduler.c.a with 1 and false, one at a time.
                for (w0.i_2 event : (Iterable<w0.i_2>) ((D0.h_2) scheduler.b).h(new A1.m_2(7))) {
                    scheduler.c.a(event, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void reply(final Object response) {
        PluginHandler outer = (PluginHandler) payload;
        boolean handled = false;
        if (response != null) {
            try {
                handled = ((JSONObject) response).getBoolean("handled");
            } catch (JSONException error) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + error);
            }
        }
        ((F_2) outer.payload).a(handled);
    }

    @Override
    public Object f(B0.d_2 container) {
        return payload;
    }

    @Override
    public void g(d1.n_2 task) {
        switch (kind) {
            case 6: {
                R1.G_2.b((Intent) payload);
                break;
            }
            case 7: {
                ((I_2) payload).b.c(null);
                break;
            }
            default: {
                ((ScheduledFuture) payload).cancel(false);
                break;
            }
        }
    }

    @Override
    public Object i(d1.n_2 task) throws IOException {
        switch (kind) {
            case 4: {
                final B0.d_2 retry = (B0.d_2) payload;
                if (!task.h()) {
                    Throwable error = task.e();
                    if (error != null && !TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("FID_ALREADY_USED:")) {
                        Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
                        ((M1.d_2) retry.f).c.F().delete();
                        return retry.r();
                    }
                }
                return task;
            }
            default: {
                // Unwraps the registration reply bundle into a token or an error.
                Object resultOrNull;
                // The task state is read under its lock a: an unfinished task throws
                // IllegalStateException, a cancelled one CancellationException, an IOException
                // failure is rethrown as is and any other failure is wrapped in d1.f_2.
                synchronized (task.a) {
                    if (!task.c) {
                        throw new IllegalStateException("Task is not yet complete");
                    } else if (task.d) {
                        throw new CancellationException("Task is already canceled.");
                    } else {
                        if (IOException.class.isInstance(task.f)) {
                            throw IOException.class.cast(task.f);
                        } else if (task.f != null) {
                            throw new d1.f_2(task.f);
                        }
                        resultOrNull = task.e;
                    }
                }
                Bundle bundleResponse = (Bundle) resultOrNull;
                if (bundleResponse == null) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                } else {
                    // registration_id is preferred, then unregistered; only if both are missing is
                    // error read. Example: error "RST" becomes INSTANCE_ID_RESET, error "TIMEOUT"
                    // becomes an IOException with that text, and no error key gives
                    // SERVICE_NOT_AVAILABLE.
                    String token = bundleResponse.getString("registration_id");
                    if (token == null) {
                        token = bundleResponse.getString("unregistered");
                        if (token == null) {
                            String error = bundleResponse.getString("error");
                            if ("RST".equals(error)) {
                                throw new IOException("INSTANCE_ID_RESET");
                            } else if (error != null) {
                                throw new IOException(error);
                            } else {
                                Log.w("FirebaseMessaging", "Unexpected response: " + bundleResponse, new Throwable());
                                throw new IOException("SERVICE_NOT_AVAILABLE");
                            }
                        }
                    }
                    return token;
                }
            }
        }
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        switch (kind) {
            case 11: {
                // Kind 11 payload is the plugin whose recorder, player and pending results hold
                // the state shared by every call below.
                final var plugin = (AudioRecorderPlugin) payload;
                Activity activity = plugin.activity;
                try {
                    String method = call.method;
                    switch (method == null ? "" : method) {
                        case "record" -> {
                            // Only one recording or pending permission request at a time.
                            if (plugin.lastResult == null && plugin.recorder == null) {
                                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                                    plugin.startRecording(result);
                                } else {
                                    // Keep the call until the permission request is answered.
                                    plugin.lastResult = result;
                                    // The result stays in lastResult until the RECORD_AUDIO
                                    // request with code 731 is answered; while it is set, a second
                                    // record call hits the busy branch.
                                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 731);
                                }
                            } else {
                                // The exception falls to the catch below and is reported as the
                                // audio error.
                                throw new IllegalStateException();
                            }
                        }
                        // The value stopRecording returns goes straight back to Flutter.
                        case "stopRecord" -> result.success(plugin.stopRecording());
                        case "cancelRecord" -> {
                            plugin.stopRecording();
                            // Cancelling discards the recorded file.
                            if (plugin.recordingFile != null) plugin.recordingFile.delete();
                            plugin.recordingFile = null;
                            result.success(null);
                        }
                        case "play" -> {
                            String path = call.argument("path");
                            // A null path becomes "", which resolves to the working directory and
                            // fails the check below. Canonical form resolves ".." and symlinks
                            // before the prefix test.
                            File file = new File(path == null ? "" : path).getCanonicalFile();
                            var canonicalCacheDir = activity.getCacheDir().getCanonicalPath();
                            // Only files inside the cache directory can be played.
                            if (!StringsKt.startsWith(file.getPath(), canonicalCacheDir + File.separator, false) || !file.isFile()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            } else if (plugin.recorder != null) {
                                throw new IllegalArgumentException("Failed requirement.");
                            } else {
                                // The clip that is already prepared is resumed instead of being loaded again.
                                if (Intrinsics.areEqual(plugin.currentSource, file.getPath()) && plugin.playbackActive) {
                                    // 2 is AUDIOFOCUS_GAIN_TRANSIENT; if focus is refused,
                                    // IllegalStateException ends in the audio error.
                                    if (plugin.audioManager.requestAudioFocus(plugin.focusListener, AudioManager.STREAM_MUSIC, 2) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                        if (plugin.player != null) plugin.player.start();
                                        result.success(null);
                                    } else {
                                        throw new IllegalStateException();
                                    }
                                } else {
                                    // Any earlier clip is stopped first. The result is not
                                    // answered here; it waits in pendingResult for the player
                                    // listeners or the timeout.
                                    plugin.stopPlayback();
                                    plugin.pendingResult = result;
                                    final var player = new MediaPlayer();
                                    plugin.player = player;
                                    plugin.currentSource = file.getPath();
                                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                                    player.setDataSource(file.getPath());
                                    player.setOnPreparedListener(new PlayerPreparedListener(plugin));
                                    player.setOnCompletionListener(new PlayerCompletionListener(plugin));
                                    player.setOnErrorListener(new PlayerErrorListener(plugin));
                                    // prepareAsync returns at once, which is why the listeners and
                                    // the 15 s timeout are set around it.
                                    player.prepareAsync();
                                    // timeoutTask runs if the player has not prepared within 15 s.
                                    plugin.handler.postDelayed(plugin.timeoutTask, 15000L);
                                }
                            }
                        }
                        case "pause" -> {
                            plugin.pausePlayback();
                            result.success(null);
                        }
                        case "stop" -> {
                            plugin.stopPlayback();
                            result.success(null);
                        }
                        case "seek" -> {
                            // Seeking only applies once the player is prepared.
                            if (plugin.playbackActive && plugin.player != null) {
                                Number position = call.argument("position");
                                // The position is clamped to 0..duration. Example: 90,000 with a
                                // 60,000 ms clip seeks to 60,000; a negative or missing value
                                // seeks to 0.
                                plugin.player.seekTo(RangesKt.coerceIn(position != null ? position.intValue() : 0, 0, plugin.player != null ? plugin.player.getDuration() : 0));
                            }
                            result.success(null);
                        }
                        // When playback is not active, position and duration report 0; when active
                        // but the player is null they report null.
                        case "state" -> result.success(MapsKt.mapOf(new Pair("path", plugin.currentSource), new Pair("playing", plugin.playbackActive && plugin.player != null && plugin.player.isPlaying()), new Pair("position", plugin.playbackActive ? (plugin.player != null ? Integer.valueOf(plugin.player.getCurrentPosition()) : null) : Integer.valueOf(0)), new Pair("duration", plugin.playbackActive ? (plugin.player != null ? Integer.valueOf(plugin.player.getDuration()) : null) : Integer.valueOf(0))));
                        case "recordState" -> {
                            boolean recording = plugin.recorder != null;
                            File recordedFile = plugin.recordingFile;
                            // A missing file, or one of 100 bytes or less, is reported as no path,
                            // so an empty or aborted take is not offered.
                            if (recordedFile != null && (!recordedFile.isFile() || recordedFile.length() <= 100L)) {
                                recordedFile = null;
                            }
                            String recordedPath = recordedFile != null ? recordedFile.getAbsolutePath() : null;
                            int amplitude = 0;
                            // getMaxAmplitude can throw when the recorder is in the wrong state;
                            // the exception is ignored and amplitude stays 0.
                            try {
                                MediaRecorder recorder = plugin.recorder;
                                if (recorder != null) {
                                    amplitude = recorder.getMaxAmplitude();
                                }
                            } catch (Exception ignored) {
                            }
                            result.success(MapsKt.mapOf(new Pair("recording", recording), new Pair("path", recordedPath), new Pair("amplitude", amplitude)));
                        }
                        default -> {
                            result.notImplemented();
                        }
                    }
                } catch (Exception exception) {
                    // Only a play call that already stored its result as pendingResult gets this
                    // path; the clip is then stopped after the pending result is answered.
                    if (plugin.pendingResult == result) {
                        // A failure while loading a clip is reported through the pending load result.
                        plugin.completePending("Не удалось открыть запись. Повторите загрузку.");
                        plugin.stopPlayback();
                        return;
                    }
                    // Any other failure, including a busy record or a rejected path, gets this
                    // audio error.
                    result.error("audio", "Не удалось открыть аудио или микрофон. Повторите попытку.", null);
                }
                break;
            }
            case 12: {
                handleDocumentCall(call, result);
                break;
            }
            default: {
                // Default-kind payload: storage.first is the activity, storage.third holds an open
                // permission result and storage.fourth the launch value.
                SecureStorageHelper storage = (SecureStorageHelper) payload;
                PushNotifier notifier = PushNotifier.INSTANCE;
                try {
                    String method = call.method;
                    switch (method == null ? "" : method) {
                        case "configure" -> {
                            String callUuid = call.argument("session");
                            callUuid = callUuid != null ? callUuid : "";
                            // Only the SHA-256 hex of the session argument is stored, never the
                            // raw value. A missing device_key or generation is dropped by
                            // put(null), so getString throws and the push error follows.
                            JSONObject secret = new JSONObject().put("device_key", call.argument("device_key")).put("generation", call.argument("generation")).put("session_tag", SecureStorageHelper.sha256Hex(callUuid));
                            String deviceKey = secret.getString("device_key");
                            // device_key must be exactly 64 lowercase hex characters and
                            // generation exactly 32; uppercase hex or any other length fails.
                            if (!Pattern.compile("[a-f0-9]{64}").matcher(deviceKey).matches()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            } else {
                                String hx = secret.getString("generation");
                                if (!Pattern.compile("[a-f0-9]{32}").matcher(hx).matches()) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                } else {
                                    MainActivity activity1 = (MainActivity) storage.first;
                                    // All scheduled work is cancelled before the new secret is
                                    // saved, so nothing queued runs with the old one.
                                    WorkManager.getInstance(activity1).cancelAllWork();
                                    Context context = (MainActivity) storage.first;
                                    SharedPreferences.Editor editor = context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).edit();
                                    String plain = secret.toString();
                                    // The secret JSON is encrypted and written with commit, so it
                                    // is on disk before notifications are cleared and the token
                                    // dispatch runs.
                                    editor.putString("session", notifier.encrypt(plain)).commit();
                                    notifier.clearNotifications((MainActivity) storage.first, false);
                                    storage.dispatchSessionNotification("token");
                                    result.success(null);
                                }
                            }
                        }
                        case "refresh" -> {
                            storage.dispatchSessionNotification("token");
                            result.success(null);
                        }
                        case "clear" -> {
                            Context context = (MainActivity) storage.first;
                            // Clear wipes the stored secret, cancels all work, clears
                            // notifications with true and drops any launch value.
                            context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).edit().clear().commit();
                            MainActivity activity2 = (MainActivity) storage.first;
                            WorkManager.getInstance(activity2).cancelAllWork();
                            notifier.clearNotifications((MainActivity) storage.first, true);
                            storage.fourth = null;
                            result.success(null);
                        }
                        case "permission" -> {
                            ((MainActivity) storage.first).getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
                            int sdk = Build.VERSION.SDK_INT;
                            // On API 33+ without POST_NOTIFICATIONS, a runtime request with code
                            // 501 is made and the reply waits in storage.third. Otherwise the current
                            // state is reported at once.
                            if (sdk >= 33 && ContextCompat.checkSelfPermission((MainActivity) storage.first, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                // Only one permission request may be open at a time.
                                if (storage.third != null) {
                                    result.error("busy", "Запрос уже открыт.", null);
                                } else {
                                    storage.third = result;
                                    // Request code 501 ties the answer to this request; while
                                    // storage.third is set, a second permission call gets busy.
                                    ActivityCompat.requestPermissions((MainActivity) storage.first, new String[]{"android.permission.POST_NOTIFICATIONS"}, 501);
                                }
                            } else {
                                Context context2 = (MainActivity) storage.first;
                                var authorized = true;
                                if (sdk >= 33 && ContextCompat.checkSelfPermission(context2, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                    authorized = false;
                                } else if (!NotificationManagerCompat.from(context2).areNotificationsEnabled()) {
                                    authorized = false;
                                }
                                if (authorized && sdk >= 26) {
                                    // On API 26+ a chat channel set to IMPORTANCE_NONE also
                                    // reports false; a missing channel leaves the result true.
                                    NotificationChannel channel = ChatNotificationChannel.find(context2.getSystemService(NotificationManager.class));
                                    if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                        authorized = false;
                                    }
                                }
                                result.success(authorized);
                            }
                        }
                        case "settings" -> {
                            // Opens the system notification settings screen for this package.
                            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", ((MainActivity) storage.first).getPackageName());
                            ((MainActivity) storage.first).startActivity(intent);
                            result.success(null);
                        }
                        case "read" -> {
                            MainActivity activity1 = (MainActivity) storage.first;
                            Object id1 = call.argument("id");
                            // id and through must be numbers; a missing one throws and ends in the
                            // push error.
                            final long id = ((Number) id1).longValue();
                            Object through1 = call.argument("through");
                            notifier.markChatDismissed(activity1, id, ((Number) through1).longValue());
                            // After marking the chat read, a quiet dispatch follows instead of the
                            // token dispatch used by configure and refresh.
                            storage.dispatchSessionNotification("quiet");
                            result.success(null);
                        }
                        case "previews" -> {
                            ((MainActivity) storage.first).getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE).edit().putBoolean("previews", Intrinsics.areEqual(call.argument("value"), Boolean.TRUE)).apply();
                            storage.dispatchSessionNotification("quiet");
                            result.success(null);
                        }
                        case "info" -> {
                            Context context3 = (MainActivity) storage.first;
                            JSONObject storedSecret;
                            try {
                                var sec = context3.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).getString("session", null);
                                // A stored secret that cannot be read, decrypted or parsed counts
                                // as none.
                                storedSecret = sec != null ? new JSONObject(notifier.decrypt(sec)) : null;
                            } catch (Exception ignored) {
                                storedSecret = null;
                            }
                            String callUuid = call.argument("session");
                            callUuid = callUuid != null ? callUuid : "";
                            var ui = ((MainActivity) storage.first).getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE);
                            var install = ((MainActivity) storage.first).getSharedPreferences("crm_push_install", Context.MODE_PRIVATE);
                            String installId = install.getString("id", null);
                            // The install id is created once and saved with commit, so later calls
                            // reuse the same id.
                            if (installId == null) {
                                installId = UUID.randomUUID().toString();
                                install.edit().putString("id", installId).commit();
                            }
                            b2.h_2 firebaseMessaging = FirebaseMessaging.m;
                            FirebaseMessaging instanceMessaging;
                            synchronized (FirebaseMessaging.class) {
                                instanceMessaging = FirebaseMessaging.getInstance(w1.f_2.b());
                            }
                            // The token task is read from the instance obtained under the class
                            // lock.
                            d1.n_2 task = instanceMessaging.d();
                            // The reply is sent by PushTokenCallback when the token task completes,
                            // not here.
                            PushTokenCallback listener = new PushTokenCallback(result, installId, storage, ui, storedSecret, callUuid);
                            d1.m_2 executor = d1.i_2.a;
                            d1.k_2 registration = new d1.k_2(executor, listener);
                            // The callback is registered on the task with the d1.i_2 executor, and
                            // m() is called after that.
                            task.b.c(registration);
                            task.m();
                        }
                        case "active" -> {
                            Number id = call.argument("id");
                            // A missing id sets the active chat to 0.
                            PushNotifier.activeChatId = id != null ? id.longValue() : 0L;
                            result.success(null);
                        }
                        case "inactive" -> {
                            Number id = call.argument("id");
                            // Only clear the active id if it still matches.
                            if (id != null && PushNotifier.activeChatId == id.longValue()) {
                                PushNotifier.activeChatId = 0L;
                            }
                            result.success(null);
                        }
                        case "launch" -> {
                            // The launch value is handed out once, then cleared, so a second call
                            // gets null.
                            result.success(storage.fourth);
                            storage.fourth = null;
                        }
                        default -> {
                            result.notImplemented();
                        }
                    }
                } catch (Exception failure) {
                    // Any exception in these push calls gives the same push error, with no detail
                    // sent to Flutter.
                    result.error("push", "Не удалось настроить уведомления. Повторите попытку.", null);
                }
                break;
            }
        }
    }

    /**
     * The unchecked cast to T lets the caller throw any Throwable unchanged; the RuntimeException
     * return type exists only so callers can write throw rethrow(error).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
