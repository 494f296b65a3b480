/*
 * Helpers that play the Dart side of method channels in tests. send encodes a method call as JSON,
 * passes it to FlutterJNI.handlePlatformMessage, idles the main looper and returns the reply id.
 * reply idles again and decodes the bytes recorded for that id. host prepares the application with
 * the keystore provider and a synchronous WorkManager, and start builds a MainActivity on it. call
 * chains send and reply for methods that answer at once.
 */
package com.company.waba_crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the Dart side: sends a method call through the engine stand-in and reads the envelope that came back. */
final class Dart {
    private Dart() {
    }

    /** Sends the call; returns its reply id. */
    static int send(FlutterJNI jni, String channel, String method, Object arguments) throws Exception {
        // The envelope is a JSON object with method and args, and JSONObject.wrap turns Map and
        // List arguments into JSON values.
        String call = new JSONObject().put("method", method).put("args", JSONObject.wrap(arguments)).toString();
        int replyId = jni.handlePlatformMessage(channel, call.getBytes(StandardCharsets.UTF_8));
        // Idling runs handlers posted to the main looper, so a call that answers at once has
        // replied before the id is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return replyId;
    }

    /** The reply: [value], [code, message, details], or null when not implemented or not answered. */
    @SuppressWarnings("unchecked")
    static List<Object> reply(FlutterJNI jni, int replyId) throws Exception {
        // Idling first lets replies posted since send be recorded before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] bytes = jni.replies.get(replyId);
        // Missing or empty bytes map to null, which covers calls not yet answered and methods not
        // implemented.
        return bytes == null || bytes.length == 0 ? null : (List<Object>) MethodChannel.fromJson(new org.json.JSONArray(MethodChannel.text(ByteBuffer.wrap(bytes))));
    }

    /** The host's part, as a device gives it: the keystore and WorkManager. */
    static Application host() {
        AndroidKeyStoreProvider.install();
        Application application = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor, work runs on the thread that releases it: at enqueue when it
        // has no constraints, or when the test driver meets its constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(application, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return application;
    }

    static MainActivity start(Intent intent) {
        host();
        // setup() takes the activity through create, start and resume, so its plugins are
        // registered before the first call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static List<Object> call(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        return reply(activity.flutterJNI, send(activity.flutterJNI, channel, method, arguments));
    }
}
