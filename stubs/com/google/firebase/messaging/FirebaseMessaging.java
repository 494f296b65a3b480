// Stand-in for Firebase's FirebaseMessaging (Google's push service cannot be reached here): it hands
// out one random token per installation. A test may set failure to make the token unobtainable.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

import d1.n_2;

public final class FirebaseMessaging {
    public static b2.h_2 m;
    public static volatile Exception failure;
    private static FirebaseMessaging instance;
    private final String token;

    /**
     * Each process start makes a new random token, never persisted, unlike Firebase, whose token
     * lasts across restarts.
     */
    private FirebaseMessaging() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        token = builder.toString();
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * app is ignored here, while Firebase gives the instance for that app.
     */
    public static FirebaseMessaging getInstance(w1.f_2 app) {
        return getInstance();
    }

    public Task<String> getToken() {
        Exception error = failure;
        return error != null ? Tasks.forException(error) : Tasks.forResult(token);
    }

    /** The token as the messaging library's own task type. */
    public n_2 d() {
        n_2 task = new n_2();
        Exception error = failure;
        if (error != null) {
            task.fail(error);
        } else {
            task.c(token);
        }
        return task;
    }
}
