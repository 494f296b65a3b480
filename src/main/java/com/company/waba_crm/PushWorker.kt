/*
 * Runs one background push task: it loads the encrypted session from private preferences and
 * checks that the task's generation still matches it. It then decrypts the task payload, does a
 * read, reply or token call, and always follows with a sync call whose response drives chat
 * notifications. sendRequest performs each HTTPS exchange and turns non-2xx statuses into
 * CodedException. matchesGeneration rereads the stored session, so work queued under an older
 * session stops quietly after network steps. A 401 wipes the session and notifications, while
 * other transient failures retry for up to 12 attempts.
 */
package com.company.waba_crm

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.audio.CodedException
import app.audio.ChatNotificationChannel
import app.audio.PushNotifier
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class PushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val appContext = applicationContext
        // A missing, undecryptable or unparsable session ends the work as success, so a device
        // without a session never loops on retries.
        val secret = try {
            appContext.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE)
                .getString("session", null)
                ?.let {
                    val plaintext = PushNotifier.decrypt(it)
                    JSONObject(plaintext)
                }
        } catch (_: Exception) { null } ?: return Result.success()

        val generation = inputData.getString("generation") ?: return Result.success()
        // Work queued under an earlier session carries a different generation and is dropped; for
        // example, stored "5" against input "4" returns success without any request.
        if (secret.optString("generation") != generation) return Result.success()
        // A missing kind falls back to "sync", which matches no branch below and only runs the
        // common sync step.
        val kind = inputData.getString("kind") ?: "sync"
        val payload = try {
            // A missing payload becomes an empty string, and any decrypt or parse failure ends as
            // failure, not retry, because retrying cannot repair the input.
            JSONObject(PushNotifier.decrypt(inputData.getString("payload").orEmpty()))
        } catch (_: Exception) {
            return Result.failure()
        }
        return try {
            when (kind) {
                "read" -> sendRequest(secret, "read", payload)
                "reply" -> {
                    val response = sendRequest(secret, "reply", payload)
                    // The session may have changed during the request, so it is checked again
                    // before any notification is posted.
                    if (!matchesGeneration(this, generation)) return Result.success()
                    val message = response.getJSONObject("message")
                    val status = message.getString("status")
                    // "queued" means the reply is not sent yet: a pending notice is shown and the
                    // worker polls by retrying, with runAttemptCount 0..11 retrying and 12
                    // succeeding.
                    if (status == "queued") {
                        PushNotifier.showSingleMessageNotification(
                            appContext,
                            payload.getLong("conversation_id"),
                            generation,
                            "Ответ обрабатывается. Проверить отправку можно в чате.",
                            false
                        )
                        return if (runAttemptCount < 12) Result.retry() else Result.success()
                    }
                    if (status == "failed") {
                        val failureMessage = message.optString(
                            "error_message",
                            "Ответ не отправлен. Откройте чат."
                        )
                        // Code 422 is neither 429 nor 5xx, so the catch block treats it as
                        // permanent and shows this text together with the reply body.
                        throw CodedException(422, failureMessage)
                    }
                    // Once the reply is confirmed, the conversation is marked read up to
                    // last_message_id from the payload.
                    sendRequest(
                        secret,
                        "read",
                        org.json.JSONObject()
                            .put("conversation_id", payload.getLong("conversation_id"))
                            .put("last_message_id", payload.getLong("last_message_id"))
                    )
                }
                "token" -> {
                    // Tasks.await blocks, but the worker already runs off the main thread.
                    val fcmToken = Tasks.await(
                        FirebaseMessaging.getInstance().token,
                        15,
                        java.util.concurrent.TimeUnit.SECONDS
                    )
                    val body = org.json.JSONObject().put("fcm_token", fcmToken)
                    // The server is told notifications are enabled only when the permission (API
                    // 33+), the app-level switch and the chat channel all allow them; a null
                    // channel counts as enabled.
                    val permissionGranted = Build.VERSION.SDK_INT < 33 ||
                        ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                    val notificationsEnabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
                    val channelEnabled = if (Build.VERSION.SDK_INT < 26) true else {
                        val channel = ChatNotificationChannel.find(appContext.getSystemService(NotificationManager::class.java))
                        channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
                    }
                    sendRequest(
                        secret,
                        "token",
                        body.put("enabled", permissionGranted && notificationsEnabled && channelEnabled)
                    )
                }
            }
            // Timestamp taken before the sync request starts; it is handed to
            // showChatNotifications along with the response.
            val staleReadBarrier = SystemClock.elapsedRealtimeNanos()
            val response = sendRequest(secret, "sync", null)
            // Notifications are posted only if the session still matches and WorkManager has not
            // stopped this run.
            if (matchesGeneration(this, generation) && stopReason == WorkInfo.STOP_REASON_NOT_STOPPED) {
                PushNotifier.showChatNotifications(appContext, response, kind == "sync", staleReadBarrier)
            }
            Result.success()
        } catch (e: Exception) {
            // Errors in work whose session has since been replaced are swallowed as success.
            if (!matchesGeneration(this, generation)) return Result.success()
            // 401 means the device key is rejected; commit() clears the session synchronously
            // before notifications are cleared, so later workers find no session and exit.
            if (e is CodedException && e.code == 401) {
                appContext.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE)
                    .edit().clear().commit()
                PushNotifier.clearNotifications(appContext, true)
                return Result.success()
            }
            // Non-coded exceptions such as network, JSON or timeout errors count as transient, as
            // do 429 and 5xx; for example, 503 at attempt 3 retries, while 404 fails at once.
            val transient = e !is CodedException || e.code == 429 || e.code >= 500
            val shouldRetry = transient && runAttemptCount < 12
            if (kind == "reply") {
                val conversationId = payload.getLong("conversation_id")
                // While retrying, a waiting notice is shown; otherwise the server detail or a
                // fallback is followed by the original reply body, so the user keeps their text.
                val text = if (shouldRetry) "Ожидаем сеть для отправки ответа…"
                else ((e as? CodedException)?.detail?.takeIf { it.isNotBlank() }
                    ?: "Не удалось подтвердить отправку. Проверьте чат.") + "\n" + payload.optString("body")
                PushNotifier.showSingleMessageNotification(
                    appContext,
                    conversationId,
                    generation,
                    text,
                    shouldRetry
                )
            }
            if (shouldRetry) Result.retry() else Result.failure()
        }
    }

    /**
     * Sends GET when requestBody is null and a JSON POST otherwise, authenticating with the
     * session's device_key; a missing key throws JSONException, which doWork treats as transient.
     */
    private fun sendRequest(secret: JSONObject, endpoint: String, requestBody: JSONObject?): JSONObject {
        val connection = URL("https://api.example/api/push/$endpoint.php")
            .openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 25_000
            // Redirects are not followed, so a 3xx falls outside 200..299 and raises
            // CodedException.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("X-Device-Key", secret.getString("device_key"))
            connection.setRequestProperty("Accept", "application/json")
            if (requestBody != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(requestBody.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so a bodiless 2xx returns {} and
            // an error gets an empty detail.
            val body = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (status !in 200..299) {
                val detail = body.optJSONObject("error")?.optString("message").orEmpty()
                throw CodedException(status, detail)
            }
            return body
        } finally {
            // Runs on both the return and throw paths, so no connection is left open.
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Rereads and decrypts the stored session on every call instead of caching it, so a
         * session cleared or replaced mid-work is noticed; any read failure yields false.
         */
        fun matchesGeneration(worker: PushWorker, generation: String): Boolean {
            val appContext = worker.applicationContext
            val secret = try {
                appContext.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE)
                    .getString("session", null)
                    ?.let { JSONObject(PushNotifier.decrypt(it)) }
            } catch (_: Exception) { null }
            return secret?.optString("generation") == generation
        }
    }
}
