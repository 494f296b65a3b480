/*
 * Turns push payloads into per-conversation Android notifications and queues background push work,
 * keeping data encrypted with an AES-GCM key held in the Android keystore. enqueuePushWork
 * encrypts the JSON payload before handing it to WorkManager as unique work. showChatNotifications
 * and showSingleMessageNotification first decrypt the stored session and drop anything whose
 * generation differs from it. State is shared through the singleton fields (the open chat, the
 * newest accepted update time) and through the "crm_push_ui" preferences, whose seen_ and
 * dismissed_ message ids per conversation decide whether a chat is shown, alerted or skipped.
 * markChatDismissed and clearNotifications write those same keys, so they change what the next
 * showChatNotifications call displays.
 */
package app.audio

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import com.company.waba_crm.MainActivity
import com.company.waba_crm.PushActionReceiver
import com.company.waba_crm.PushWorker
import com.company.waba_crm.R
import org.json.JSONObject
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object PushNotifier {

    /**
     * Works together with activeChatId: when this is true and the ids match, that conversation's
     * notification is cancelled instead of shown.
     */
    @Volatile
    var chatActive = false
    @JvmField
    @Volatile
    var activeChatId: Long = 0L
    /**
     * The newest updateTime accepted by showChatNotifications. Older updates are ignored, and
     * clearNotifications resets it to 0.
     */
    var lastUpdateTime = 0L

    /* ------------------------------------------------------------
       🔐 Encryption
    ------------------------------------------------------------ */
    fun getOrCreateKey(): SecretKey {
        // An AndroidKeyStore instance must be loaded with a null parameter before entries can be
        // read.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existingKey = ks.getKey("moldir_push_v1", null)
        // The key is reused under a fixed alias, so strings encrypted earlier can still be
        // decrypted. A new key is made only when none exists.
        if (existingKey is SecretKey) return existingKey

        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation used by encrypt and decrypt. Any other transformation would fail at
        // cipher.init.
        kg.init(KeyGenParameterSpec.Builder(
            "moldir_push_v1",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return kg.generateKey()
    }

    @Synchronized
    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the keystore creates a fresh random IV for each call, and the
        // code reads it back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plain.toByteArray())
        // The layout is the IV followed by the ciphertext with its 16-byte GCM tag. For a 5-byte
        // string that is 12 + 5 + 16 = 33 bytes, which gives 44 Base64 characters without line
        // breaks.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    @Synchronized
    fun decrypt(enc: String): String {
        val decoded = Base64.decode(enc, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = getOrCreateKey()

        // This assumes the 12-byte IV that keystore GCM encryption produces in encrypt, and splits
        // the decoded bytes at that point.
        val ivLen = 12
        val iv = decoded.copyOfRange(0, ivLen)
        // The 128-bit tag length matches encryption. If the data was altered or the key differs,
        // doFinal throws; the session readers in this object catch that and treat it as no
        // session.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ciphertext = decoded.copyOfRange(ivLen, decoded.size)
        val plainBytes = cipher.doFinal(ciphertext)
        // Kotlin decodes these bytes as UTF-8, which mirrors toByteArray in encrypt.
        return String(plainBytes)
    }

    /* ------------------------------------------------------------
       🔔 Worker Queue
    ------------------------------------------------------------ */
    fun enqueuePushWork(context: Context, kind: String, generation: String, data: JSONObject, urgent: Boolean) {
        // The payload sits encrypted in WorkManager's input data, so whatever reads it must
        // decrypt it with the same keystore key.
        val enc = encrypt(data.toString())
        val inputData = workDataOf("kind" to kind, "generation" to generation, "payload" to enc)
        // The work waits for a network connection, and retries back off exponentially from 10
        // seconds.
        val request = OneTimeWorkRequestBuilder<PushWorker>().setInputData(inputData).addTag("crm_push")
            .setConstraints(androidx.work.Constraints(requiredNetworkType = androidx.work.NetworkType.CONNECTED))
            .setBackoffCriteria(androidx.work.BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)

        // Expedited only for urgent work on API 31 and above. When the expedited quota is used up,
        // it runs as ordinary work instead.
        if (urgent && Build.VERSION.SDK_INT >= 31) {
            request.setExpedited(androidx.work.OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }

        // Служебные виды работы заменяют друг друга, остальные ставятся в очередь по client_request_id
        val isServiceKind = kind == "sync" || kind == "quiet" || kind == "token"
        // Example with generation "g": kind "sync" gives the name "crm_push_g_sync". Kind "reply"
        // with client_request_id "42" gives "crm_push_g_42". A payload without that id falls back
        // to "read", so all such requests share one chain.
        val id = if (isServiceKind) kind else data.optString("client_request_id", "read")
        // REPLACE cancels any pending or running work with that name. APPEND_OR_REPLACE chains the
        // request behind existing work, or starts a new chain if the earlier work failed or was
        // cancelled.
        val queue = androidx.work.WorkManager.getInstance(context).beginUniqueWork("crm_push_${generation}_$id", if (isServiceKind) androidx.work.ExistingWorkPolicy.REPLACE else androidx.work.ExistingWorkPolicy.APPEND_OR_REPLACE, request.build())

        queue.enqueue()
    }

    fun enqueuePushWorkOptional(context: Context, kind: String, generation: String, urgent: Boolean = false) {
        // An empty JSON object means a non-service kind always lands in the shared "read" chain.
        enqueuePushWork(context, kind, generation, JSONObject(), urgent)
    }

    /* ------------------------------------------------------------
       🔥 Main Notification Logic
    ------------------------------------------------------------ */
    @Synchronized
    fun showChatNotifications(context: Context, data: JSONObject, canInterrupt: Boolean, updateTime: Long) {

        // Creating a channel whose id already exists does not reset the importance the user chose,
        // so calling this every time only makes sure the channel exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("crm_messages_v1", "Сообщения клиентов", NotificationManager.IMPORTANCE_HIGH)
            ch.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            ch.setShowBadge(true)
            ch.setBypassDnd(false)
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(ch)
        }

        // Авторизация
        val sess = try {
            val prefs = context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE)
            val enc = prefs.getString("session", null)
            if (enc != null) JSONObject(decrypt(enc)) else null
        } catch (e: Exception) { null }
        // If any step fails (missing preference, bad Base64, tag mismatch, malformed JSON), sess
        // is null, and nothing is shown or cancelled.
        if (sess == null) return

        // Generation
        val msgGen = data.getString("generation")
        val currentGen = sess.getString("generation")
        // A push from another generation is dropped entirely. A missing "generation" key throws a
        // JSONException to the caller.
        if (msgGen != currentGen) return

        // Updates can arrive out of order. With lastUpdateTime 200, an update stamped 150 is
        // ignored, while one stamped exactly 200 is still processed.
        if (updateTime < lastUpdateTime) return
        lastUpdateTime = updateTime

        val nm = context.getSystemService(NotificationManager::class.java)
        val seenPrefs = context.getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE)

        val chats = data.getJSONArray("conversations")
        // Holds the tags of chats that stay visible after this update. The cleanup loop and the
        // summary both depend on it.
        val activeChats = mutableSetOf<String>()
        var totalNewMessages = 0

        for (i in 0 until chats.length()) {
            val chat = chats.getJSONObject(i)
            val id = chat.getLong("id")
            val lastId = chat.getLong("last_id")
            val notificationTag = "chat_$id"
            val name = chat.getString("name")
            
            // The chat the user has open is cancelled and never added to activeChats, so it is
            // left out of the summary count.
            if (chatActive && activeChatId == id) {
                nm.cancel(notificationTag, 1)
                continue
            }

            // If dismissed_7 is 50, a last_id of 50 keeps chat 7 hidden, while a last_id of 51
            // shows it again.
            if (lastId <= seenPrefs.getLong("dismissed_$id", 0)) {
                nm.cancel(notificationTag, 1)
                continue
            }

            // The chat is recorded before the permission check, so it still counts toward cleanup
            // and the totals even when posting is not allowed.
            activeChats.add(notificationTag)
            totalNewMessages += chat.getInt("count")

            if (!areNotificationsAllowed(context)) continue

            val avatarKey = "contact_$id"
            val avatarBitmap = createAvatarBitmap(name)
            val avatarIcon = IconCompat.createWithBitmap(avatarBitmap)
            
            val senderPerson = Person.Builder()
                .setName(name)
                .setIcon(avatarIcon)
                .setKey(avatarKey)
                .build()

            val youPerson = Person.Builder().setName("Вы").build()

            val style = NotificationCompat.MessagingStyle(youPerson)
                .setGroupConversation(false)

            // "previews" defaults to true. When it is false, both the style lines and the content
            // text use a placeholder instead of message bodies.
            val smartMessagesPreference = seenPrefs.getBoolean("previews", true)

            val messages = chat.getJSONArray("messages")
            for (j in 0 until messages.length()) {
                val msg = messages.getJSONObject(j)
                val body = if (smartMessagesPreference) msg.getString("body") else "Новое сообщение"
                style.addMessage(body, msg.getLong("time"), senderPerson)
            }

            // This expects a non-empty messages array. An empty one makes getJSONObject(-1) throw.
            val lastMsgObj = messages.getJSONObject(messages.length() - 1)

            // Публичная версия для экрана блокировки
            val dummyNotification = NotificationCompat.Builder(context, "crm_messages_v1")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("Nordvale CRM")
                .setContentText("Новое сообщение клиента")
                .build()

            val notificationBuilder = NotificationCompat.Builder(context, "crm_messages_v1")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(Color.rgb(20, 111, 103))
                .setLargeIcon(createAvatarBitmap(name))
                .setStyle(style)
                .setContentTitle(name)
                .setContentText(if (smartMessagesPreference) lastMsgObj.getString("body") else "Новое сообщение")
                .setWhen(lastMsgObj.getLong("time"))
                .setShowWhen(true)
                .setNumber(chat.getInt("count"))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(dummyNotification)
                .setAutoCancel(true)
                .setContentIntent(createChatIntent(context, id, msgGen))
                .setGroup("moldir_chats")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setDeleteIntent(
                    createActionIntent(
                        context,
                        chat,
                        msgGen,
                        "dismiss"
                    )
                )

            // With canInterrupt true, seen_7 = 40 and last_id 45, the notification sounds and
            // vibrates. Afterwards seen_7 becomes 45, so replaying the same update stays silent.
            val forceInterruptivePush = canInterrupt && lastId > seenPrefs.getLong("seen_$id", 0)
            if (!forceInterruptivePush) {
                notificationBuilder.setSilent(true)
            } else {
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            }
            notificationBuilder.setOnlyAlertOnce(!forceInterruptivePush)

            // The reply action uses a mutable PendingIntent from createActionIntent so the system
            // can attach the RemoteInput text under "reply_key".
            if (chat.getBoolean("can_reply")) {
                val remoteInput = RemoteInput.Builder("reply_key").setLabel("Ответить").build()
                val replyIntent = createActionIntent(context, chat, msgGen, "reply")
                val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_stat_notification, "Ответить", replyIntent)
                    .addRemoteInput(remoteInput).setAllowGeneratedReplies(false).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).build()
                notificationBuilder.addAction(replyAction)
            }

            val readIntent = createActionIntent(context, chat, msgGen, "read")
            val readAction = NotificationCompat.Action.Builder(0, "Прочитано", readIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).build()
            notificationBuilder.addAction(readAction)

            nm.notify(notificationTag, 1, notificationBuilder.build())
            // The seen id is stored only after the notification is posted, so chats skipped above
            // keep their old value.
            seenPrefs.edit().putLong("seen_$id", lastId).apply()
        }

        // 🔥 Cleanup устаревших чатов
        val allActive = nm.activeNotifications
        // Any "chat_" notification not in this update is cancelled, so every payload is treated as
        // the complete list of chats.
        for (status in allActive) {
            val tag = status.tag
            if (tag != null && tag.startsWith("chat_") && !activeChats.contains(status.tag)) {
                nm.cancel(status.tag, status.id)
            }
        }

        // A summary is shown only for two or more visible chats. For example, counts 2, 1 and 4
        // across 3 chats give a total of 7 in 3 chats. Its intent uses conversation id 0.
        if (activeChats.size > 1 && areNotificationsAllowed(context)) {
            val summary = NotificationCompat.Builder(context, "crm_messages_v1")
                .setSmallIcon(R.drawable.ic_stat_notification).setContentTitle("Nordvale CRM")
                .setContentText("$totalNewMessages новых сообщений · ${activeChats.size} чатов")
                .setNumber(totalNewMessages).setGroup("moldir_chats").setGroupSummary(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(createChatIntent(context, 0, msgGen))
                .setAutoCancel(true)
                .build()
            nm.notify("summary", 1, summary)
        } else {
            nm.cancel("summary", 1)
        }
    }

    @Synchronized
    fun showSingleMessageNotification(context: Context, chatId: Long, generation: String, text: String, canInterrupt: Boolean) {
        // The same session check as in showChatNotifications. A null session compares as null
        // against generation and returns early.
        val sess = try { val enc = context.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE).getString("session", null); if (enc != null) JSONObject(decrypt(enc)) else null } catch (e: Exception) { null }
        if (sess?.optString("generation") != generation) return
        if (!areNotificationsAllowed(context)) return

        val nm = context.getSystemService(NotificationManager::class.java)
        val notificationTag = "chat_$chatId"
        // This uses the same tag and id as the chat notification, so it replaces that
        // notification. With canInterrupt it is ongoing and does not auto-cancel.
        val notification = NotificationCompat.Builder(context, "crm_messages_v1")
            .setSmallIcon(R.drawable.ic_stat_notification).setContentTitle("Nordvale CRM").setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(canInterrupt).setAutoCancel(!canInterrupt)
            .setContentIntent(createChatIntent(context, chatId, generation)).build()
        nm.notify(notificationTag, 1, notification)
    }

    // ------------------------------------------------------------
    fun areNotificationsAllowed(context: Context): Boolean {
        // The runtime notification permission exists only from API 33 (TIRAMISU), so older devices
        // pass this check.
        val prefsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

        if (!prefsAllowed) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            val ch = nm.getNotificationChannel("crm_messages_v1")
            // A channel that has not been created yet counts as allowed. Only a channel the user
            // set to IMPORTANCE_NONE blocks posting.
            if (ch != null &&
                ch.importance == NotificationManager.IMPORTANCE_NONE
            ) return false
        }
        return true
    }

    @Synchronized
    fun markChatDismissed(context: Context, convId: Long, msgId: Long) {
        // Chat notifications stay hidden until a later update arrives with a last_id above msgId.
        context.getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE).edit().putLong("dismissed_$convId", msgId).apply()
        context.getSystemService(NotificationManager::class.java).cancel("chat_$convId", 1)
    }

    @Synchronized
    fun clearNotifications(context: Context, resetChatState: Boolean) {
        // This cancels every notification of the app, then removes only the seen_ and dismissed_
        // keys, so "previews" and other settings are kept.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        val prefs = context.getSharedPreferences("crm_push_ui", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        prefs.all.keys.filter { it.startsWith("seen_") || it.startsWith("dismissed_") }.forEach { edit.remove(it) }
        edit.apply()
        lastUpdateTime = 0L
        if (resetChatState) activeChatId = 0L
    }

    fun createChatIntent(context: Context, convId: Long, gen: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Each chat and generation gets its own data URI, so the intents differ even with
            // request code 0. FLAG_UPDATE_CURRENT then refreshes the extras of the matching
            // PendingIntent.
            data = Uri.parse("moldir://chat/$convId/$gen")
            putExtra("conversation_id", convId)
            putExtra("generation", gen)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun createActionIntent(context: Context, chat: JSONObject, gen: String, action: String): PendingIntent {
        val intent = Intent(context, PushActionReceiver::class.java).apply {
            setAction(action)
            // The URI holds the action, chat id, generation and last_id, so each action for each
            // message gets its own PendingIntent.
            data = Uri.parse("moldir://$action/${chat.getLong("id")}/$gen/${chat.getLong("last_id")}")
            putExtra("conversation_id", chat.getLong("id"))
            putExtra("last_message_id", chat.getLong("last_id"))
            putExtra("generation", gen)
        }
        // Only "reply" needs a mutable intent so RemoteInput results can be filled in. Before API
        // 31 (S), PendingIntents were mutable by default, so no flag is needed there.
        val mutabilityFlag =
            when {
                action != "reply" -> PendingIntent.FLAG_IMMUTABLE
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
                else -> 0
            }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutabilityFlag)
    }

    fun createAvatarBitmap(name: String): Bitmap {
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(48f, 48f, 48f, paint.apply { color = Color.rgb(20, 111, 103) })
        paint.color = Color.WHITE; paint.textAlign = android.graphics.Paint.Align.CENTER; paint.textSize = 39f
        val t = name.trim().split("\\s+".toRegex())
        // "anna maria lee" gives "AM". A blank name splits to one empty token, which is filtered
        // out, so only the circle is drawn.
        val r = t.take(2).filter { it.isNotEmpty() }.map { it[0].toString().uppercase() }.joinToString("")
        // Subtracting half of descent + ascent centres the text's height vertically on y = 48.
        canvas.drawText(r, 48f, 48f - ((paint.descent() + paint.ascent()) / 2), paint)
        return bitmap
    }
}
