/*
 * Replays a plain-text script of channel calls against one MainActivity and prints how each was
 * answered, reusing the Dart helper that the tests use.
 */
package com.company.waba_crm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: does the host's part (the device keystore, WorkManager, starting
 * MainActivity), then sends each Dart call of the file named by -Dcalls, one per line as
 * "channel method [json arguments]", and prints it with the reply that came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        if (calls.isBlank()) {
            throw new IllegalArgumentException("Name a calls file: -Dcalls=examples/calls.txt");
        }
        MainActivity activity = Dart.start(null);
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // The line is split into at most three parts, so JSON arguments that contain spaces
            // stay whole in parts[2].
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines (which split into a single part) and lines starting with # are skipped.
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            // The JSON text is converted into the argument objects that a channel call carries, or
            // null when the line has none.
            Object arguments = parts.length == 3 ? io.flutter.plugin.common.MethodChannel.fromJson(new JSONObject(parts[2])) : null;
            int replyId = Dart.send(activity.flutterJNI, parts[0], parts[1], arguments);
            List<Object> reply = Dart.reply(activity.flutterJNI, replyId);
            // No reply at all: the call waits for Android (a permission result, say); an empty one: not implemented.
            String shown = !activity.flutterJNI.replies.containsKey(replyId) ? "waiting for Android"
                    : reply == null ? "not implemented" : reply.size() == 1 ? "success " + JSONObject.wrap(reply.get(0)) : "error " + reply;
            // Echoes the call as written, then the outcome indented under it.
            System.out.println(parts[0] + " " + parts[1] + (parts.length == 3 ? " " + parts[2] : "") + "\n    -> " + shown);
        }
    }
}
