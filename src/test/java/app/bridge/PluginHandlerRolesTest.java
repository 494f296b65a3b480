/*
 * Robolectric tests that drive PluginHandler's numbered kinds against working collaborators: a
 * local HTTP server, a SQLite event store, views and JSON replies, task listeners and token
 * continuations. Each test builds a PluginHandler from a kind number and one argument. It then
 * checks the result through that argument's visible state or through the returned value. The kind
 * numbers here have to match the ones PluginHandler dispatches on.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginHandlerRolesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh handler for each call with the same settings and the key api-key. The tests
     * read only the returned status, wait time and redirect.
     */
    private static u0.b_2 upload(String url, List<?> events) throws IOException {
        u0.c_2 settings = new u0.c_2(new b2.h_2(new G1.d_2("", false, false, null)), 5000);
        return new PluginHandler(0, settings).a(new B0.f_2(new URL(url), new v0.i_2(events), "api-key"));
    }

    @Test
    public void uploadsGzippedJsonAndMapsTheAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new ArrayList<>();
        // Each request's body is gunzipped before it is recorded with its API-key header, so the
        // test also checks that uploads are gzip-compressed.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-Goog-Api-Key") + " " + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1/other");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                    // The wait time is sent as the string "5000" and is expected back as the
                    // number 5000, so the answer must accept a numeric string.
                    gzip.write("{\"nextRequestWaitMillis\":\"5000\"}".getBytes(StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, body.size());
                exchange.getResponseBody().write(body.toByteArray());
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            u0.b_2 ok = upload(base + "/log", List.of(Map.of("source", "crm")));
            assertEquals(200, ok.status);
            assertEquals(5000, ok.nextRequestWaitMillis);
            // The event list is expected to be wrapped under logRequest and sent with the key
            // header.
            assertEquals("api-key {\"logRequest\":[{\"source\":\"crm\"}]}", received.get(0));
            u0.b_2 moved = upload(base + "/moved", List.of());
            assertEquals(302, moved.status);
            assertEquals("http://127.0.0.1/other", moved.redirect.toString());
            assertEquals(404, upload(base + "/missing", List.of()).status);
            // An event that org.json cannot write, a bare Object, is expected to come back as
            // status 400 even from the healthy path.
            assertEquals(400, upload(base + "/log", List.of(new Object())).status);
        } finally {
            server.stop(0);
        }
        int closed;
        // A port is reserved and then released, which leaves nothing listening on it. The failed
        // connection must come back as status 500, not as an exception.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(500, upload("http://127.0.0.1:" + closed + "/log", List.of()).status);
    }

    @Test
    public void eventStoreMaintenanceOnSQLite() throws Exception {
        // The helper must put its database under the no-backup directory. An empty name is
        // rejected with IllegalArgumentException.
        I.i_2 helper = (I.i_2) new PluginHandler(0, context).c(new H.b_2("events.db", D0.h_2.SCHEMA));
        assertTrue(helper.getDatabaseName().startsWith(context.getNoBackupFilesDir().getPath()));
        assertThrows(IllegalArgumentException.class, () -> new PluginHandler(0, context).c(new H.b_2("", D0.h_2.SCHEMA)));
        // With the clock at 10000 and a setting of 3000, the rows stamped 6999 and 100 count as
        // too old and the row stamped 7000 does not. Kind 1 therefore reports 2, and the metrics
        // show one too-old drop each for a and b.
        D0.h_2 store = new D0.h_2(helper, () -> 10000L, new D0.h_2.Settings(3000));
        SQLiteDatabase database = store.a();
        for (Object[] row : new Object[][]{{"a", 6999}, {"a", 7000}, {"b", 100}}) {
            database.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", row);
        }

        assertEquals(2, new PluginHandler(1, store).d());
        // Four CACHE_FULL drops for a are recorded on top of that, which gives the per-source
        // counts asserted next.
        store.w(4, z0.c_2.CACHE_FULL, "a");
        z0.a_2 metrics = (z0.a_2) new PluginHandler(0, store).d();
        assertEquals(Map.of(z0.c_2.MESSAGE_TOO_OLD, 1L, z0.c_2.CACHE_FULL, 4L), metrics.droppedBySource.get("a"));
        assertEquals(Map.of(z0.c_2.MESSAGE_TOO_OLD, 1L), metrics.droppedBySource.get("b"));

        // Kind 2 must empty the dropped-event table and stamp the last metrics upload with the
        // clock value, 10000.
        new PluginHandler(2, new C0.l_2(store)).d();
        try (Cursor dropped = database.rawQuery("SELECT COUNT(*) FROM log_event_dropped", null);
             Cursor state = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)) {
            dropped.moveToFirst();
            state.moveToFirst();
            assertEquals(0, dropped.getInt(0));
            assertEquals(10000, state.getLong(0));
        }

        List<String> scheduled = new ArrayList<>();
        // After the cleanup only transport a still has an event, so exactly one scheduling call is
        // expected, with attempt 1 and force false.
        new PluginHandler(3, new C0.o_2(store, (transport, attempt, force) -> scheduled.add(transport.name + attempt + force))).d();
        assertEquals(List.of("a1false"), scheduled);
        helper.close();
    }

    @Test
    public void viewFilterKeyEventsAndComponents() throws Exception {
        // Button extends TextView, so a subclass of an excluded class matches, while a plain View
        // does not.
        PluginHandler excluded = new PluginHandler(0, new Class<?>[]{TextView.class});
        assertTrue(excluded.b(new Button(context)));
        assertFalse(excluded.b(new View(context)));

        boolean[] handled = new boolean[2];
        // handled[1] records that the callback ran at all, so the null reply can be checked apart
        // from its value.
        PluginHandler reply = new PluginHandler(0, new PluginHandler(0, (N0.F_2) value -> { handled[0] = value; handled[1] = true; }));
        reply.reply(new JSONObject().put("handled", true));
        assertTrue(handled[0]);
        // A handled value that is not a boolean counts as false.
        reply.reply(new JSONObject().put("handled", "no"));
        assertFalse(handled[0]);
        handled[1] = false;
        reply.reply(null);
        assertTrue(handled[1]);

        // Kind 0 built with a Context must return that same context for a null argument.
        assertSame(context, new PluginHandler(0, context).f(null));
    }

    @Test
    public void taskListeners() throws Exception {
        Intent intent = new Intent("x");
        // The intent is put into the static held set first, so its removal by kind 6 can be seen.
        R1.G_2.held.add(intent);
        new PluginHandler(6, intent).g(null);
        assertFalse(R1.G_2.held.contains(intent));
        R1.I_2 queued = new R1.I_2(intent);
        new PluginHandler(7, queued).g(null);
        assertTrue(queued.b.h());
        // A future scheduled an hour ahead cannot finish during the test, so isCancelled is true
        // only if kind 8 cancelled it.
        ScheduledFuture<?> timeout = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        new PluginHandler(8, timeout).g(null);
        assertTrue(timeout.isCancelled());
    }

    /**
     * Returns a task that has either failed with failure or completed with result.
     */
    private static d1.n_2 task(Object result, Exception failure) {
        d1.n_2 task = new d1.n_2();
        if (failure != null) {
            task.fail(failure);
        } else {
            task.c(result);
        }
        return task;
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void tokenContinuations() throws Exception {
        File fid = File.createTempFile("fid", ".json");
        // For a FID_ALREADY_USED failure, the fid file must be deleted and the supplier's "again"
        // returned. Any other failure returns the very same task.
        B0.d_2 retry = new B0.d_2(new M1.d_2(fid), () -> "again");
        assertEquals("again", new PluginHandler(4, retry).i(task(null, new IOException("FID_ALREADY_USED: x"))));
        assertFalse(fid.exists());
        d1.n_2 other = task(null, new IOException("SERVICE_NOT_AVAILABLE"));
        assertSame(other, new PluginHandler(4, retry).i(other));

        PluginHandler unwrap = new PluginHandler(5, null);
        // Kind 5 unwraps a finished task's Bundle. registration_id and unregistered give their
        // values, and the error RST becomes INSTANCE_ID_RESET. Other errors keep their text. An
        // empty Bundle or a null result becomes SERVICE_NOT_AVAILABLE.
        assertEquals("token", unwrap.i(task(bundle("registration_id", "token"), null)));
        assertEquals("gone", unwrap.i(task(bundle("unregistered", "gone"), null)));
        assertEquals("INSTANCE_ID_RESET", assertThrows(IOException.class, () -> unwrap.i(task(bundle("error", "RST"), null))).getMessage());
        assertEquals("TOO_MANY", assertThrows(IOException.class, () -> unwrap.i(task(bundle("error", "TOO_MANY"), null))).getMessage());
        assertEquals("SERVICE_NOT_AVAILABLE", assertThrows(IOException.class, () -> unwrap.i(task(new Bundle(), null))).getMessage());
        assertEquals("SERVICE_NOT_AVAILABLE", assertThrows(IOException.class, () -> unwrap.i(task(null, null))).getMessage());
        IOException stored = new IOException("stored");
        // An IOException failure is rethrown as the same instance, while a failure of any other
        // type is wrapped in d1.f_2.
        assertSame(stored, assertThrows(IOException.class, () -> unwrap.i(task(null, stored))));
        assertThrows(d1.f_2.class, () -> unwrap.i(task(null, new IllegalStateException())));
        // An unfinished task throws IllegalStateException. A task marked canceled throws
        // CancellationException even though it holds a result.
        assertThrows(IllegalStateException.class, () -> unwrap.i(new d1.n_2()));
        d1.n_2 canceled = task("x", null);
        canceled.d = true;
        assertThrows(CancellationException.class, () -> unwrap.i(canceled));
    }
}
