package com.company.waba_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.audio.UnsafeFileException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final String FILES = "kz.moldir.crm/files";

    private static Uri content(MainActivity activity, String name, String text) {
        Uri uri = Uri.parse("content://test.documents/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        return uri;
    }

    /** Waits for the background copy to answer on the UI thread. */
    private static List<Object> await(MainActivity activity, int replyId) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            List<Object> reply = Dart.reply(activity.flutterJNI, replyId);
            if (activity.flutterJNI.replies.containsKey(replyId)) {
                return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply");
    }

    @Test
    public void pickCopiesTheChosenFiles() throws Exception {
        MainActivity activity = Dart.start(null);
        int pick = Dart.send(activity.flutterJNI, FILES, "pickMultiple", null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        List<String> types = List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(List.of("image/*", "video/*"), types.subList(0, 2));
        assertTrue(types.contains("application/pdf"));
        assertEquals("busy", Dart.call(activity, FILES, "pick", null).get(0));

        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", content(activity, "a.pdf", "first"));
        clip.addItem(new ClipData.Item(content(activity, "b.txt", "second")));
        result.setClipData(clip);
        activity.onActivityResult(401, Activity.RESULT_OK, result);
        List<Map<String, Object>> files = (List<Map<String, Object>>) await(activity, pick).get(0);
        assertEquals(2, files.size());
        assertEquals("a.pdf", files.get(0).get("name"));
        assertEquals(5, files.get(0).get("size"));
        File copy = new File((String) files.get(1).get("path"));
        assertEquals("second", Files.readString(copy.toPath()));
        assertEquals(activity.getAttachmentDir().getCanonicalFile(), copy.getParentFile().getCanonicalFile());

        // One file for pick; a cancelled picker answers null; a file URI is not read.
        int single = Dart.send(activity.flutterJNI, FILES, "pick", null);
        activity.onActivityResult(401, Activity.RESULT_OK, new Intent().setData(content(activity, "c.txt", "x")));
        assertEquals("c.txt", ((Map<String, Object>) await(activity, single).get(0)).get("name"));
        int cancelled = Dart.send(activity.flutterJNI, FILES, "pick", null);
        activity.onActivityResult(401, Activity.RESULT_CANCELED, null);
        assertNull(Dart.reply(activity.flutterJNI, cancelled).get(0));
        int unsafe = Dart.send(activity.flutterJNI, FILES, "pick", null);
        activity.onActivityResult(401, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "secret"))));
        assertEquals(List.of("picker", "Не удалось безопасно прочитать выбранные файлы."), await(activity, unsafe).subList(0, 2));
    }

    @Test
    public void copyingPastTheLimitRemovesItsCopies() {
        MainActivity activity = Dart.start(null);
        List<Uri> uris = List.of(content(activity, "a", "12345"), content(activity, "b", "67890"));
        UnsafeFileException error = assertThrows(UnsafeFileException.class, () -> activity.copyAttachments(uris, 8, "too big"));
        assertEquals("too big", error.getMessage());
        assertEquals(0, activity.getAttachmentDir().listFiles().length);
    }

    @Test
    public void sharesAreQueuedHandedOutAndAcknowledged() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello");
        MainActivity activity = Dart.start(share);
        share.putExtra(Intent.EXTRA_STREAM, content(activity, "doc.pdf", "pdf"));
        share.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(content(activity, "doc.pdf", "pdf"))));
        activity.onNewIntent(share);

        Map<String, Object> first = (Map<String, Object>) Dart.call(activity, FILES, "takeShared", null).get(0);
        assertEquals("hello", first.get("text"));
        Map<String, Object> second = (Map<String, Object>) Dart.call(activity, FILES, "takeShared", null).get(0);
        assertEquals("doc.pdf", ((List<Map<String, Object>>) second.get("files")).get(0).get("name"));
        assertNull(Dart.call(activity, FILES, "takeShared", null).get(0));

        // The queue outlives the activity until each share is acknowledged.
        assertEquals(1, Dart.call(activity, FILES, "ackShared", Map.of("share_id", first.get("share_id"))).size());
        MainActivity restarted = Dart.start(null);
        Map<String, Object> again = (Map<String, Object>) Dart.call(restarted, FILES, "takeShared", null).get(0);
        assertEquals(second.get("share_id"), again.get("share_id"));
        assertEquals("share_id", Dart.call(restarted, FILES, "ackShared", Map.of("share_id", " ")).get(0));

        // A reopen from Recents or a restore hands back the launch intent of a share already taken.
        Dart.call(restarted, FILES, "ackShared", Map.of("share_id", second.get("share_id")));
        Intent taken = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello");
        MainActivity reopened = Dart.start(new Intent(taken).setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertNull(Dart.call(reopened, FILES, "takeShared", null).get(0));
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, taken).setup(new Bundle()).get();
        assertNull(Dart.call(restored, FILES, "takeShared", null).get(0));
    }

    @Test
    public void opensAttachmentsAndSafeLinksOnly() throws Exception {
        MainActivity activity = Dart.start(null);
        File file = new File(activity.getAttachmentDir(), "report.pdf");
        Files.writeString(file.toPath(), "pdf");
        assertEquals(1, Dart.call(activity, FILES, "open", Map.of("path", file.getPath())).size());
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.company.waba_crm.files", view.getData().getAuthority());
        assertEquals("application/octet-stream", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File outside = new File(activity.getFilesDir(), "report.pdf");
        Files.writeString(outside.toPath(), "pdf");
        assertEquals("viewer", Dart.call(activity, FILES, "open", Map.of("path", outside.getPath())).get(0));
        assertEquals("viewer", Dart.call(activity, FILES, "open", Map.of("path", activity.getAttachmentDir() + "/../attachments/none")).get(0));

        assertEquals(1, Dart.call(activity, FILES, "openUrl", Map.of("url", "https://crm.example/chat?id=1")).size());
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
        for (String bad : List.of("javascript:alert(1)", "https://user@crm.example/", "https://crm.example/a b", "https://crm.example/a\\b", "http:///path", "https://crm.example/\u0007")) {
            assertEquals(bad, "browser", Dart.call(activity, FILES, "openUrl", Map.of("url", bad)).get(0));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cacheDirectoryRemovesStaleFiles() throws Exception {
        MainActivity activity = Dart.start(null);
        File stale = new File(activity.getAttachmentDir(), "old");
        File fresh = new File(activity.getAttachmentDir(), "new");
        stale.createNewFile();
        fresh.createNewFile();
        stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        assertEquals(activity.getAttachmentDir().getAbsolutePath(), Dart.call(activity, FILES, "cacheDirectory", null).get(0));
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
