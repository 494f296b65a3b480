/*
 * Robolectric tests for SecureStorageHelper's many constructor roles. They cover a wrapped-key
 * cipher, migration callbacks, parameter builders, registries, executors, a bitmap cache,
 * spannable text, run-once init tasks, providers, a logger, permission checks and static helpers.
 * Each test builds the helper through one role's constructor and reads the result through the
 * generic fields first to fourth. These assertions therefore fix which field holds what for each
 * role.
 */
package app.security.storage

import aead.CtrHmacParameters
import aead.Variant
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import hmac.HashType
import hmac.MacVariant
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.util.PriorityQueue
import java.util.concurrent.Executors
import java.util.function.UnaryOperator
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import persistence.PersistentStore
import registry.FormatRegistry
import registry.ParametersParser
import registry.ParametersSerializer
import rendering.RenderedPart
import secrets.SecretBytes
import securestorage.MigrationRequest
import securestorage.SecureStorage
import securestorage.StorageCallback
import securestorage.StorageOptions
import store.StorageSession
import util.ByteSequence

@RunWith(RobolectricTestRunner::class)
class SecureStorageHelperRolesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A fixed AES key built from the bytes 0 to 15. wrapping uses it to seal and open the stored
     * key.
     */
    private val wrapKey = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
    private val options = StorageOptions("secure", "p_", false)

    /**
     * AES in ECB mode with PKCS5 padding over wrapKey. Using one key for both modes lets one
     * helper seal the stored key and another open it.
     */
    private fun wrapping(mode: Int) = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, wrapKey) }

    /**
     * Records "ok" for each success and the error's message for each failure, in call order.
     */
    private class Answers : StorageCallback {
        val results = mutableListOf<Any?>()
        override fun onSuccess(result: Any?) { results += "ok" }
        override fun onError(error: Exception) { results += error.message }
    }

    @Test
    fun storageCipherKeepsItsWrappedKey() {
        // The first helper, given the encrypting wrapper, leaves a wrapped key in the "secure"
        // preferences. The second, given the decrypting wrapper, must find and open that same key.
        val first = SecureStorageHelper(context, wrapping(Cipher.ENCRYPT_MODE), options)
        val second = SecureStorageHelper(context, wrapping(Cipher.DECRYPT_MODE), options)
        val sealed = first.encrypt("hello".toByteArray())
        // Five bytes of plaintext come out as 33, and two encryptions of the same text differ, so
        // each output carries fresh randomness.
        assertEquals(33, sealed.size)
        assertArrayEquals("hello".toByteArray(), second.decrypt(sealed))
        assertFalse(sealed.contentEquals(first.encrypt("hello".toByteArray())))
        // deleteKey must leave the "secure" preferences with no entries at all.
        second.deleteKey(context)
        assertTrue(context.getSharedPreferences("secure", 0).all.isEmpty())
    }

    @Test
    fun migrationCallbacks() {
        // The provider is installed so that the AndroidKeyStore KeyGenerator below works under
        // Robolectric.
        AndroidKeyStoreProvider.install()
        val preferences = context.getSharedPreferences("migrating", 0)
        // backup_p_a is the backup prefix plus the storage prefix p_, and a successful migration
        // must remove it. keep has neither prefix and must survive.
        preferences.edit().putString("backup_p_a", "old").putString("keep", "x").commit()
        val storage = SecureStorage(context, options, "old_key")
        // The old_key alias is created so the test can check that a successful migration deletes
        // it from the keystore.
        KeyGenerator.getInstance("AES", "AndroidKeyStore").apply { init(KeyGenParameterSpec.Builder("old_key", KeyProperties.PURPOSE_ENCRYPT).build()) }.generateKey()
        val session = StorageSession(preferences)
        val answers = Answers()
        val request = MigrationRequest(answers, storage, session, preferences, "backup_")
        val oldCipher = SecureStorageHelper(context, wrapping(Cipher.ENCRYPT_MODE), options)
        // A wrapped key is stored by now, so the new cipher gets a decrypting wrapper.
        SecureStorageHelper(request, wrapping(Cipher.DECRYPT_MODE), hashMapOf("a" to "1"), oldCipher).onSuccess(Any())
        // A successful migration answers "ok" once and removes the backup entry. It records
        // old_key under ALGORITHM_MARKER and deletes the old alias. It also writes a as Base64
        // ciphertext that the storage's new cipher decrypts back to 1.
        assertEquals(listOf<Any?>("ok"), answers.results)
        assertFalse(preferences.contains("backup_p_a"))
        assertTrue(preferences.contains("keep"))
        assertEquals("old_key", preferences.getString(SecureStorage.ALGORITHM_MARKER, null))
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("old_key"))
        val stored = android.util.Base64.decode(preferences.getString("a", null), 0)
        assertArrayEquals("1".toByteArray(), (storage.cipher as SecureStorageHelper).decrypt(stored))
        // A failure here must cancel with the fixed message about the second biometric check, not
        // with the underlying "no".
        SecureStorageHelper(request, wrapping(Cipher.ENCRYPT_MODE), hashMapOf<String, String>(), oldCipher).onError(Exception("no"))
        assertEquals("Migration cancelled: Second biometric authentication failed", answers.results[1])

        val after = Answers()
        // In this role, success clears session.migrating, and failure reports a message that
        // contains the given label in parentheses.
        SecureStorageHelper(storage, session, after, "RSA→AES").onSuccess(null)
        assertFalse(session.migrating)
        SecureStorageHelper(storage, session, after, "RSA→AES").onError(Exception("bad"))
        assertTrue((after.results[1] as String).contains("(RSA→AES)"))
        // With migrating set again and the last StorageOptions flag true, a failure is answered as
        // success. The session's preferences are emptied and migrating is cleared.
        session.migrating = true
        SecureStorageHelper(SecureStorage(context, StorageOptions("secure", "p_", true), "k"), session, after, "x").onError(Exception("bad"))
        assertEquals(listOf<Any?>("ok", after.results[1], "ok"), after.results)
        assertTrue(preferences.all.isEmpty())
        assertFalse(session.migrating)
    }

    @Test
    fun parameterBuilders() {
        // Key size 20 is refused and 32 accepted. Building then fails on the first part still
        // missing: IV size, then variant, then tag size.
        val aes = SecureStorageHelper(6, false)
        assertThrows(InvalidAlgorithmParameterException::class.java) { aes.setKeySize(20) }
        aes.setKeySize(32)
        assertEquals("IV size is not set", assertThrows(GeneralSecurityException::class.java) { aes.buildKeyParameters() }.message)
        // An IV size of 13 is refused. The default IV and tag sizes are the 12 and 16 asserted
        // below.
        assertThrows(GeneralSecurityException::class.java) { aes.setIvSize(13) }
        aes.useDefaultIvSize()
        assertEquals("Variant is not set", assertThrows(GeneralSecurityException::class.java) { aes.buildKeyParameters() }.message)
        aes.fourth = Variant.PREFIXED
        assertEquals("Tag size is not set", assertThrows(GeneralSecurityException::class.java) { aes.buildVariantParameters() }.message)
        aes.useDefaultTagSize()
        val built = aes.buildKeyParameters()
        assertEquals(listOf(32, 12, 16), listOf(built.keySize, built.ivSize, built.tagSize))
        // Clearing second, which holds the IV size, makes buildVariantParameters fail again.
        aes.second = null
        assertEquals("IV size is not set", assertThrows(GeneralSecurityException::class.java) { aes.buildVariantParameters() }.message)

        val ctr = SecureStorageHelper(0, false)
        // AES-CTR-HMAC is checked in this order: parameters, key material, HMAC key length (32 is
        // required, so 31 fails), then the id a prefixed variant needs.
        assertEquals("Cannot build without parameters", assertThrows(GeneralSecurityException::class.java) { ctr.buildAesCtrHmacParameters() }.message)
        ctr.first = CtrHmacParameters(16, 32, Variant.PREFIXED)
        ctr.second = SecretBytes(ByteArray(16))
        assertEquals("Cannot build without key material", assertThrows(GeneralSecurityException::class.java) { ctr.buildAesCtrHmacParameters() }.message)
        ctr.third = SecretBytes(ByteArray(31))
        assertEquals("HMAC key size mismatch", assertThrows(GeneralSecurityException::class.java) { ctr.buildAesCtrHmacParameters() }.message)
        ctr.third = SecretBytes(ByteArray(32))
        assertThrows(GeneralSecurityException::class.java) { ctr.buildAesCtrHmacParameters() }
        ctr.fourth = 7
        // With id 7 the prefix is five bytes: 1 followed by the id in big-endian order for
        // PREFIXED, and 0 followed by the id for LEGACY_PREFIXED. NO_PREFIX refuses an id and
        // gives an empty prefix without one.
        assertArrayEquals(byteArrayOf(1, 0, 0, 0, 7), ctr.buildAesCtrHmacParameters().outputPrefix.array)
        ctr.first = CtrHmacParameters(16, 32, Variant.LEGACY_PREFIXED)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 7), ctr.buildAesCtrHmacParameters().outputPrefix.array)
        ctr.first = CtrHmacParameters(16, 32, Variant.NO_PREFIX)
        assertThrows(GeneralSecurityException::class.java) { ctr.buildAesCtrHmacParameters() }
        ctr.fourth = null
        assertEquals(0, ctr.buildAesCtrHmacParameters().outputPrefix.array.size)

        // With first and second at 32 and SHA1, the build fails because SHA1 allows at most 20
        // bytes, while SHA256 passes. first set to 8 is then refused with
        // InvalidAlgorithmParameterException.
        val hmac = SecureStorageHelper(0, false).apply { first = 32; second = 32; third = HashType.SHA1 }
        assertEquals("variant is not set", assertThrows(GeneralSecurityException::class.java) { hmac.buildHmacParameters() }.message)
        hmac.fourth = MacVariant.TINK
        assertTrue(assertThrows(GeneralSecurityException::class.java) { hmac.buildHmacParameters() }.message!!.endsWith("at most 20 bytes for SHA1"))
        hmac.third = HashType.SHA256
        assertEquals(HashType.SHA256, hmac.buildHmacParameters().hashType)
        hmac.first = 8
        assertThrows(InvalidAlgorithmParameterException::class.java) { hmac.buildHmacParameters() }
    }

    @Test
    fun serializationRegistry() {
        val source = FormatRegistry()
        // Registering the same parser object twice is accepted. A different parser with the same
        // identifier throws, and the FormatRegistry passed in still holds no parsers.
        val registry = SecureStorageHelper(source)
        val parser = ParametersParser(ByteSequence("type.googleapis.com/x".toByteArray()))
        registry.registerParser(parser)
        registry.registerParser(parser)
        assertThrows(GeneralSecurityException::class.java) { registry.registerParser(ParametersParser(parser.objectIdentifier)) }
        assertTrue(source.parsers.isEmpty())
        val serializer = ParametersSerializer(CtrHmacParameters::class.java)
        // Serializers follow the same rule, keyed by the parameters class, on a registry built
        // from scratch.
        val empty = SecureStorageHelper(14)
        empty.registerSerializer(serializer)
        empty.registerSerializer(serializer)
        assertThrows(GeneralSecurityException::class.java) { empty.registerSerializer(ParametersSerializer(CtrHmacParameters::class.java)) }
    }

    @Test
    fun executorsCachesAndText() {
        // first runs tasks one at a time in submission order. fourth runs its task only once the
        // main looper is idled.
        val serial = SecureStorageHelper(Executors.newSingleThreadExecutor())
        val order = java.util.Collections.synchronizedList(mutableListOf<Int>())
        val done = java.util.concurrent.CountDownLatch(3)
        for (index in 1..3) (serial.first as java.util.concurrent.Executor).execute { order += index; done.countDown() }
        done.await()
        assertEquals(listOf(1, 2, 3), order)
        var ran = false
        (serial.fourth as java.util.concurrent.Executor).execute { ran = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)

        val cache = SecureStorageHelper(13)
        // 130 bitmaps of widths 1 to 130. The first 100 go into first and the last 30 into second.
        val parts = List(130) { RenderedPart(Bitmap.createBitmap(1 + it, 1, Bitmap.Config.ARGB_8888)) }
        parts.take(100).forEach { (cache.first as PriorityQueue<RenderedPart>).add(it) }
        parts.drop(100).forEach { (cache.second as PriorityQueue<RenderedPart>).add(it) }
        // Trimming must remove 11 parts from first, leaving 89, and none from second. parts[10],
        // of width 11, is recycled, while parts[11], of width 12, is not.
        cache.trimCache()
        assertEquals(89, (cache.first as PriorityQueue<*>).size)
        assertEquals(30, (cache.second as PriorityQueue<*>).size)
        assertTrue(parts[10].bitmap.isRecycled)
        assertFalse(parts[11].bitmap.isRecycled)

        val text = SecureStorageHelper(0, false)
        // Without text no spannable is built.
        assertNull(text.buildSpannableString())
        text.first = "Hello world"
        // A spell-out span covers "Hello" and a Russian locale span covers "world". third and
        // fourth are expected to add an "en" locale span and a URL span.
        text.second = listOf(io.flutter.view.l_2().apply { a = 0; b = 5; c = io.flutter.view.l_2.Kind.SPELLOUT },
            io.flutter.view.j_2().apply { a = 6; b = 11; c = io.flutter.view.l_2.Kind.LOCALE; d = "ru" })
        text.third = "en"
        text.fourth = "https://crm.example"
        val spannable = text.buildSpannableString()!!
        assertEquals(0, spannable.getSpanStart(spannable.getSpans(0, 11, TtsSpan::class.java)[0]))
        assertEquals(listOf("ru", "en"), spannable.getSpans(0, 11, LocaleSpan::class.java).map { it.locale!!.language })
        assertEquals("https://crm.example", spannable.getSpans(0, 11, URLSpan::class.java)[0].url)
    }

    @Test
    fun initTasksRunOnceAndRetryAfterAFailure() {
        val store = PersistentStore(1)
        var fail = true
        // The only init task throws while fail is true, and otherwise adds one to the stored Int.
        val helper = SecureStorageHelper(store, listOf(UnaryOperator<Any?> { if (fail) throw IllegalStateException() else (it as Int) + 1 }))
        assertThrows(IllegalStateException::class.java) { runBlocking { helper.runIfNeeded() } }
        fail = false
        // After a failed run the task is tried again. It then runs once, so two calls turn 1 into
        // 2, not 3, in both the cache and the store.
        runBlocking { helper.runIfNeeded(); helper.runIfNeeded() }
        assertEquals(2, store.cache.current.data)
        assertEquals(2, store.data)
        val plain = PersistentStore("x")
        // With no tasks the stored value is left as it was.
        runBlocking { SecureStorageHelper(plain, emptyList<Any>()).runIfNeeded() }
        assertEquals("x", plain.cache.current.data)
    }

    @Test
    fun providersCompletionLogAndPermissions() {
        val scheduler = runtime.WorkScheduler { _, _, _ -> }
        // The four providers are combined into a WorkInitializer, and the test checks that the
        // scheduler is passed through.
        val made = SecureStorageHelper({ Executors.newSingleThreadExecutor() }, { object : store.EventStore {} }, { scheduler }, { object : locking.Guard {} }).get() as runtime.WorkInitializer
        assertEquals(scheduler, made.scheduler)

        val job = Job()
        val causes = mutableListOf<Throwable?>()
        // Cancelling the scope's Job must call the completion callback exactly once and close the
        // actor's channel for sending.
        val actor = SecureStorageHelper(CoroutineScope(job), { causes += it }, { })
        job.cancel()
        assertEquals(1, causes.size)
        assertTrue((actor.third as Channel<*>).isClosedForSend)

        val logger = SecureStorageHelper(0, false)
        // This line is logged before a target is set, so it must not appear. After fourth is set,
        // the formatted "1.5 s" is written under the tag flutter.
        logger.log("%d chats", 3)
        logger.fourth = object : logging.LogTarget {}
        logger.log("%.1f s", 1.5)
        assertEquals(listOf("1.5 s"), ShadowLog.getLogsForTag("flutter").map { it.msg })

        assertTrue(logger.getNativeLibraryPath(context).path.endsWith("app_lib/libflutter.so"))
        val checks = SecureStorageHelper(0, false)
        // Each checker keeps its first answer, so denying the permissions afterwards does not
        // change it, while a new checker sees the denial.
        val wakeLock = checks.hasWakeLockPermission(context)
        val network = checks.hasNetworkStatePermission(context)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WAKE_LOCK", "android.permission.ACCESS_NETWORK_STATE")
        assertEquals(wakeLock, checks.hasWakeLockPermission(context))
        assertEquals(network, checks.hasNetworkStatePermission(context))
        assertFalse(SecureStorageHelper(0, false).hasWakeLockPermission(context))

        // The SHA-256 of "hello" must come out as lowercase hex.
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", SecureStorageHelper.sha256Hex("hello"))
        // getInstance returns one shared instance, and its fourth field is an ArrayDeque.
        assertTrue(SecureStorageHelper.getInstance() === SecureStorageHelper.getInstance())
        assertTrue(SecureStorageHelper.getInstance().fourth is java.util.ArrayDeque<*>)
    }
}
