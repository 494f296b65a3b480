/*
 * Packs many unrelated roles into one class: the integer `type` chosen by each constructor decides
 * what the four untyped slots `first` to `fourth` hold, and each method casts those slots to the
 * types its role expects. The roles cover AES-GCM encryption with a wrapped key kept in shared
 * preferences, callbacks that finish or fail a secure-storage migration, a Flutter push channel
 * with notification setup, validating builders for AEAD and MAC parameter sets, serializer and
 * parser registries, a mutex-guarded one-time store initialization, a bitmap cache trimmer,
 * accessibility span building and cached permission checks. A method called on an instance built
 * for a different role reads slots holding other types or null and fails on the cast. The builder
 * methods read slots written earlier by setters such as setKeySize, setIvSize and
 * useDefaultTagSize, so those setters must run before building.
 */
package app.security.storage

import aead.CtrHmacKey
import aead.CtrHmacParameters
import aead.IvParameters
import aead.NonceParameters
import aead.Variant
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import app.audio.ChatNotificationChannel
import app.audio.PushNotifier
import app.bridge.PluginHandler
import callbacks.CompletionCallback
import ciphers.StorageCipher
import com.company.waba_crm.MainActivity
import enums.Ordinals
import executors.MainThreadExecutor
import factories.Factory
import hmac.HashType
import hmac.MacParameters
import hmac.MacVariant
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import launch.LaunchOptions
import linker.LoadLogger
import locking.Guard
import logging.LogTarget
import nativeload.Checks
import nativeload.SystemLibraryLoader
import ordering.PartComparator
import org.json.JSONObject
import persistence.ActorCompletionHandler
import persistence.InitTasksBlock
import persistence.MessageConsumer
import persistence.PersistentStore
import persistence.StoreState
import providers.Provider
import registry.FormatRegistry
import registry.KeyParser
import registry.KeySerialization
import registry.KeySerializer
import registry.OutputPrefix
import registry.ParametersParser
import registry.ParametersSerialization
import registry.ParametersSerializer
import registry.ParserIndex
import registry.SerializerIndex
import rendering.RenderedPart
import runtime.WorkInitializer
import runtime.WorkScheduler
import secrets.SecretBytes
import securestorage.MigrationRequest
import securestorage.SecureStorage
import securestorage.StorageCallback
import securestorage.StorageOptions
import serial.SerialExecutor
import store.EventStore
import store.StorageSession
import support.MigrationSupport
import sync.MessageCounter
import util.ByteSequence

/**
 * Serves as Factory through get, as StorageCallback through onSuccess and onError, and as
 * StorageCipher through encrypt, decrypt and deleteKey; which of these behave sensibly depends on
 * the constructor that created the instance.
 */
class SecureStorageHelper: Factory, StorageCallback, StorageCipher {

    // Selects which of the roles below this instance serves
    val type: Int
    /**
     * The four slots have no fixed type; for example role 4 keeps the preferences name in first,
     * the data Cipher in second, the SecureRandom in third and the SecretKeySpec in fourth.
     */
    @JvmField
    var first: Any? = null
    @JvmField
    var second: Any? = null
    @JvmField
    var third: Any? = null
    @JvmField
    var fourth: Any? = null

    constructor(
        label: String,
        values: Array<String>,
        extra: String,
        options: LaunchOptions,
    ) {
        // Role 12 only records its arguments; third receives options and fourth receives extra,
        // which is not the argument order.
        type = 12
        first = label
        second = values
        fourth = extra
        third = options
    }

    constructor(main_activity: MainActivity, messenger: BinaryMessenger) {
        type = 10
        val notificationChannel: NotificationChannel
        // The channel is kept in second so that handleIntent can later call "opened" on it.
        val pushChannel = MethodChannel(messenger, "com.example.crm/push")
        first = main_activity
        second = pushChannel
        // NotificationChannel exists only from API 26 (O), so on older devices no channel is
        // configured or registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = ChatNotificationChannel.create()
            ChatNotificationChannel.setPrivateOnLockScreen(notificationChannel)
            ChatNotificationChannel.showBadge(notificationChannel)
            ChatNotificationChannel.keepDoNotDisturb(notificationChannel)
            ChatNotificationChannel.enableVibration(notificationChannel)
            val notificationManager: NotificationManager =
                main_activity.getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // With processNow false, a launch intent that passes the session check only leaves its
        // payload in fourth; nothing is sent over the channel yet.
        handleIntent(main_activity.intent, false)
        // The handler is installed only after the launch intent has been handled, and it is passed
        // this instance so it can reach the stored channel and payload.
        pushChannel.setMethodCallHandler(PluginHandler(13, this))
    }

    constructor(executorProvider: Provider, eventStoreProvider: Provider, schedulerProvider: Provider, guardProvider: Provider) {
        // Holds the four providers unresolved; get asks each of them for its value only when it is
        // called.
        type = 1
        first = executorProvider
        second = eventStoreProvider
        third = schedulerProvider
        fourth = guardProvider
    }

    constructor(scope: CoroutineScope, onComplete: CompletionCallback, consumeMessage: MessageConsumer) {
        type = 16
        first = scope
        second = consumeMessage
        // An UNLIMITED channel buffers without bound, so sending to it never suspends the sender.
        third = Channel<Any?>(Channel.UNLIMITED)
        fourth = MessageCounter(29)
        val job: Job? = scope.coroutineContext[Job]
        // onComplete is wired only when the scope carries a Job; a scope without one never
        // triggers the completion handler from here.
        if (job != null) {
            val completionHandler = ActorCompletionHandler(onComplete, this)
            job.invokeOnCompletion(completionHandler)
        }
    }

    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * The passed cipher unwraps the stored key when the preference exists and wraps a newly made
     * key when it does not, so it must already be initialized for the mode that matches which case
     * applies.
     */
    constructor(context: Context, cipher: Cipher?, options: StorageOptions) {
        type = 4
        val preferencesName = options.getSharedPreferencesName()
        first = preferencesName
        val secureRandom = SecureRandom()
        third = secureRandom
        val cipher2 = cipher ?: Cipher.getInstance("AES/GCM/NoPadding")
        // Mode 0 is MODE_PRIVATE; the wrapped key is stored under the preferences name from the
        // options.
        val sharedPreferences = context.getSharedPreferences(preferencesName, 0)
        val string = sharedPreferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
        val secretKeySpec: SecretKeySpec
        if (string != null) {
            // The stored value is Base64 text (flag 0 is DEFAULT); a failed unwrap or tag check
            // throws out of the constructor and no instance is made.
            val doFinal = cipher2.doFinal(Base64.decode(string, 0))
            secretKeySpec = SecretKeySpec(doFinal, "AES")
        } else {
            // 32 random bytes give an AES-256 key for the data cipher.
            val keyBytes = ByteArray(32)
            secureRandom.nextBytes(keyBytes)
            secretKeySpec = SecretKeySpec(keyBytes, "AES")
            val encodeToString = Base64.encodeToString(cipher2.doFinal(keyBytes), 0)
            val edit = sharedPreferences.edit()
            edit.putString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", encodeToString)
            // apply writes in the background; the in-memory key is used at once, so encryption
            // does not wait for the write.
            edit.apply()
        }
        fourth = secretKeySpec
        // A separate Cipher instance is used for data, and encrypt and decrypt re-initialize it on
        // every call, so the wrapping cipher's state is never touched again.
        second = Cipher.getInstance("AES/GCM/NoPadding")
    }

    constructor(executorService: ExecutorService) {
        type = 8
        // third holds a Handler on the main looper and fourth a MainThreadExecutor built with this
        // instance.
        third = Handler(Looper.getMainLooper())
        fourth = MainThreadExecutor(1, this)
        val serialExecutor = SerialExecutor(executorService, 0)
        first = serialExecutor
        // The dispatcher is made from the same executor object kept in first, so coroutine work
        // and directly submitted tasks go through one executor.
        second = serialExecutor.asCoroutineDispatcher()
    }

    constructor(registry: FormatRegistry) {
        type = 14
        // Each registry map is copied, so later register calls change only this instance's maps
        // and not those of the passed registry; the stored values themselves are shared.
        val hashMap = HashMap(registry.serializers)
        first = hashMap
        val m0 = HashMap(registry.parsers)
        second = m0
        val m1 = HashMap(registry.keySerializers)
        third = m1
        val m2 = HashMap(registry.keyParsers)
        fourth = m2
    }

    /**
     * Only type is set and every slot stays null, so for the builders every required value has to
     * be set before building.
     */
    constructor(kind: Int, flag: Boolean) {
        type = kind
    }

    constructor(store: PersistentStore, list: List<*>) {
        type = 15
        fourth = store
        // The mutex and the deferred below work together in runIfNeeded to run the init tasks
        // once.
        val transactionManager: Mutex = Mutex()
        first = transactionManager
        val sqLiteDatabase: CompletableDeferred<Unit> = CompletableDeferred()
        second = sqLiteDatabase
        // toList takes a copy, so later changes to the caller's list do not change the tasks that
        // runInitTasks sees.
        val bucket = list.toList()
        third = bucket
    }

    constructor(kind: Int) {
        type = kind
        when (kind) {
            // Role 11 starts with an empty set in first, next to a loader and a logger.
            11 -> {
                val loader = SystemLibraryLoader(10)
                val logger = LoadLogger(10)
                first = HashSet<Any?>()
                second = loader
                third = logger
            }
            13 -> {
                // A fresh Object serves only as the lock that trimCache synchronizes on.
                fourth = Any()
                val partComparator = PartComparator(4)
                // Both queues share one comparator, so the two queues poll in the same order; 120
                // is only their initial capacity, while trimCache enforces the combined limit.
                val priorityQueue = PriorityQueue<RenderedPart>(120, partComparator)
                second = priorityQueue
                first = PriorityQueue<RenderedPart>(120, partComparator)
                third = ArrayList<Any?>()
            }
            14 -> {
                first = HashMap<Any, Any>()
                second = HashMap<Any, Any>()
                third = HashMap<Any, Any>()
                fourth = HashMap<Any, Any>()
            }
            else -> {
                first = null
                second = null
                third = null
                fourth = ArrayDeque<Any?>()
            }
        }
    }

    constructor(storage: SecureStorage, session: StorageSession, callback: StorageCallback, algorithmChange: String) {
        // Role 3 reports the end of a migration; first keeps the algorithm-change text that
        // onError puts into its message.
        type = 3
        fourth = storage
        second = session
        third = callback
        first = algorithmChange
    }

    constructor(request: MigrationRequest, cipher: Cipher, data: HashMap<*, *>, oldCipher: StorageCipher) {
        // Role 2 runs after a second biometric authentication; first is the authenticated Cipher,
        // second the decrypted data, third the old StorageCipher.
        type = 2
        fourth = request
        first = cipher
        second = data
        third = oldCipher
    }

    override fun onSuccess(result: Any?) {
        when (type) {
            2 -> {
                // Checks.verify receives the authentication result before any migration step runs.
                Checks.verify(result)
                val data = second as HashMap<*, *>
                val request = fourth as MigrationRequest
                val callback = request.callback
                val storage = request.storage
                try {
                    Log.d("FlutterSecureStorage", "Step 4/8: Initializing current biometric cipher...")
                    val session = request.session
                    val preferences = request.preferences
                    val str = storage.context
                    // The new cipher is built from the Cipher that the second authentication
                    // unlocked.
                    val newCipher = storage.cipherFactory.createCipher(storage.context, first as Cipher)
                    // An empty map skips encryption, but the backup is still deleted and the
                    // markers updated, so the migration still completes.
                    if (data.isEmpty()) {
                        Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...")
                    } else {
                        Log.d("FlutterSecureStorage", "Step 5/8: Encrypting all data with current biometric cipher...")
                        SecureStorage.encryptAll(data, preferences, newCipher)
                    }
                    Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...")
                    // The backup is removed only after encryptAll has returned; if encryption
                    // throws, the catch below reports the error and the backup stays.
                    MigrationSupport.deleteBackup(preferences, request.backup, session, storage.options.keyPrefix)
                    Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...")
                    storage.updateAlgorithmMarkers(session)
                    Log.d("FlutterSecureStorage", "Step 8/8: Deleting old biometric AES key from Android KeyStore...")
                    // Failure to delete the old key is only logged, so a missing KeyStore entry
                    // never fails an otherwise finished migration.
                    if (storage.cipherFactory.hasStoredKey()) {
                        try {
                            storage.cipherFactory.getKeyStoreKey(str).delete()
                            (third as StorageCipher).deleteKey(str)
                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
                        } catch (e: Exception) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e)
                        }
                    }
                    // storage switches to the new cipher only after every earlier step has
                    // succeeded.
                    storage.cipher = newCipher
                    Log.i("FlutterSecureStorage", "Biometric→Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.")
                    Log.i("FlutterSecureStorage", "Migrated ${data.size} data items with new biometric algorithm.")
                    callback.onSuccess(null)
                } catch (e2: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e2)
                    callback.onError(e2)
                }
            }
            else -> {
                // Any other type takes the role 3 path: the session's migration is finished before
                // the stored callback learns of success.
                Log.i("FlutterSecureStorage", "Data migration completed successfully!")
                SecureStorage.finishMigration(second as StorageSession)
                (third as StorageCallback).onSuccess(null)
            }
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    override fun encrypt(namespace: ByteArray): ByteArray {
        // A new 12-byte IV is drawn on every call, so the key is never reused with the same IV.
        val iv = ByteArray(12)
        (third as SecureRandom).nextBytes(iv)
        val gCMParameterSpec = GCMParameterSpec(128, iv)
        val cipher = second as Cipher
        // Mode 1 is ENCRYPT_MODE; the tag length is 128 bits, so doFinal adds 16 bytes.
        cipher.init(1, fourth as SecretKeySpec, gCMParameterSpec)
        val doFinal = cipher.doFinal(namespace)
        // Output layout: 12-byte IV followed by the GCM ciphertext and tag
        val output = ByteArray(doFinal.size + 12)
        System.arraycopy(iv, 0, output, 0, 12)
        System.arraycopy(doFinal, 0, output, 12, doFinal.size)
        return output
    }


    override fun deleteKey(context: Context) {
        // Removing the wrapped key means the next role 4 construction makes a new random key, and
        // data encrypted under the old key can then no longer be decrypted.
        context.getSharedPreferences(first as String, 0).edit()
            .remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    override fun decrypt(data: ByteArray): ByteArray {
        val iv = ByteArray(12)
        // Input must hold at least the 12-byte IV; a shorter array makes the ciphertext size
        // negative and the allocation throws.
        System.arraycopy(data, 0, iv, 0, 12)
        val ciphertext = ByteArray(data.size - 12)
        System.arraycopy(data, 12, ciphertext, 0, ciphertext.size)
        val gCMParameterSpec = GCMParameterSpec(128, iv)
        val cipher = second as Cipher
        // Mode 2 is DECRYPT_MODE; a tag that does not match makes doFinal throw an
        // AEADBadTagException, which is a BadPaddingException.
        cipher.init(2, fourth as SecretKeySpec, gCMParameterSpec)
        // For the 33-byte example from encrypt, 21 bytes of ciphertext and tag come back as the
        // 5-byte plaintext.
        return cipher.doFinal(ciphertext)
    }

    override fun get(): Any {
        // Each call resolves all four providers again and builds a new WorkInitializer from their
        // current values.
        val executor: Executor = (first as Provider).get() as Executor
        val eventStore: EventStore = (second as Provider).get() as EventStore
        val scheduledExecutorService: WorkScheduler = (third as Provider).get() as WorkScheduler
        val provider: Guard = (fourth as Provider).get() as Guard
        return WorkInitializer(executor, eventStore, scheduledExecutorService, provider)
    }

    @Throws(GeneralSecurityException::class)
    fun buildKeyParameters(): IvParameters {
        // Checks run in the order key size, IV size, variant, tag size, and only the first missing
        // value is reported; with everything set, the values pass straight into IvParameters.
        val keySize = first as Int? ?: throw GeneralSecurityException("Key size is not set")
        if (second as Int? == null) {
            throw GeneralSecurityException("IV size is not set")
        } else if (fourth as Variant? == null) {
            throw GeneralSecurityException("Variant is not set")
        } else if (third as Int? != null) {
            return IvParameters(
                keySize,
                second as Int,
                third as Int,
                fourth as Variant
            )
        } else {
            throw GeneralSecurityException("Tag size is not set")
        }
    }

    @Throws(GeneralSecurityException::class)
    fun buildVariantParameters(): NonceParameters {
        // Same four checks as buildKeyParameters, but variant is checked before IV size, so when
        // both are missing the variant error is the one reported.
        val keySize = first as Int? ?: throw GeneralSecurityException("Key size is not set")
        if (fourth as Variant? == null) {
            throw GeneralSecurityException("Variant is not set")
        } else if (second as Int? == null) {
            throw GeneralSecurityException("IV size is not set")
        } else if (third as Int? != null) {
            return NonceParameters(
                keySize,
                second as Int,
                third as Int,
                fourth as Variant
            )
        } else {
            throw GeneralSecurityException("Tag size is not set")
        }
    }

    @Throws(GeneralSecurityException::class)
    fun buildAesCtrHmacParameters(): CtrHmacKey {
        val parameters = first as CtrHmacParameters? ?: throw GeneralSecurityException("Cannot build without parameters")
        val aesKey = second as SecretBytes?
        if (aesKey != null) {
            val hmacKey = third as SecretBytes?
            if (hmacKey != null) {
                // The key material must match the declared sizes; for example, parameters
                // declaring a 16-byte AES key reject a 32-byte aesKey.
                if (parameters.aesKeySize != (aesKey.bytes as ByteSequence).array.size) {
                    throw GeneralSecurityException("AES key size mismatch")
                }
                if (parameters.hmacKeySize != (hmacKey.bytes as ByteSequence).array.size) {
                    throw GeneralSecurityException("HMAC key size mismatch")
                }
                // The ID requirement must agree both ways: parameters that require an ID need a
                // non-null id in fourth, and parameters without one must have fourth null.
                if (parameters.hasIdRequirement() && fourth as Int? == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (!(first as CtrHmacParameters).hasIdRequirement() && fourth as Int? != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                val variant = (first as CtrHmacParameters).variant
                // NO_PREFIX yields an empty output prefix, while the two prefixed variants derive
                // the prefix from the id in fourth; any other variant throws IllegalStateException
                // rather than GeneralSecurityException.
                val outputPrefix: ByteSequence = if (variant == Variant.NO_PREFIX) {
                    OutputPrefix.EMPTY
                } else if (variant == Variant.LEGACY_PREFIXED) {
                    OutputPrefix.legacyPrefix(fourth as Int?)
                } else {
                    if (variant != Variant.PREFIXED) {
                        throw IllegalStateException("Unknown AesCtrHmacAeadParameters.Variant: ${(first as CtrHmacParameters).variant}")
                    }
                    OutputPrefix.prefix(fourth as Int?)
                }
                return CtrHmacKey(first as CtrHmacParameters, second as SecretBytes, third as SecretBytes, outputPrefix, fourth as Int?)
            }
        }
        throw GeneralSecurityException("Cannot build without key material")
    }

    @Throws(GeneralSecurityException::class, InvalidAlgorithmParameterException::class)
    fun buildHmacParameters(): MacParameters {
        val keySize = first as Int? ?: throw GeneralSecurityException("key size is not set")
        if (second as Int? == null) {
            throw GeneralSecurityException("tag size is not set")
        } else if (third as HashType? == null) {
            throw GeneralSecurityException("hash type is not set")
        } else if (fourth as MacVariant? != null) {
            // The key must be at least 16 bytes and the tag at least 10 bytes; the upper tag limit
            // is the digest length of the hash.
            if (keySize < 16) {
                throw InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; must be at least 16 bytes", first as Int))
            } else {
                val tagSize = second as Int
                val hashType = third as HashType
                if (tagSize < 10) {
                    throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", second as Int))
                } else if (hashType == HashType.SHA1) {
                    if (tagSize > 20) {
                        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", second as Int))
                    }
                } else if (hashType == HashType.SHA224) {
                    if (tagSize > 28) {
                        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", second as Int))
                    }
                } else if (hashType == HashType.SHA256) {
                    if (tagSize > 32) {
                        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", second as Int))
                    }
                } else if (hashType == HashType.SHA384) {
                    if (tagSize > 48) {
                        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", second as Int))
                    }
                } else if (hashType != HashType.SHA512) {
                    throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
                } else if (tagSize > 64) {
                    throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", second as Int))
                }
                // The argument order differs from the slot order: variant (fourth) comes before
                // hash type (third).
                return MacParameters(first as Int, second as Int, fourth as MacVariant, third as HashType)
            }
        } else {
            throw GeneralSecurityException("variant is not set")
        }
    }

    @Throws(GeneralSecurityException::class)
    fun registerParser(parser: ParametersParser) {
        val identifier: ByteSequence = parser.objectIdentifier
        // Parsers are keyed by the ParametersSerialization class plus the object identifier, so
        // two parsers with the same identifier collide.
        val index = ParserIndex(ParametersSerialization::class.java, identifier)
        val hashMap = second as HashMap<Any, Any>
        if (!hashMap.containsKey(index)) {
            hashMap[index] = parser
            return
        }
        val existing = hashMap[index] as ParametersParser
        // Registering an equal parser again is a no-op; equality is checked in both directions, so
        // an asymmetric equals cannot let a different parser pass; a non-equal one throws and
        // leaves the map unchanged.
        if (existing == parser && parser == existing) {
            return
        }
        throw GeneralSecurityException("Attempt to register non-equal parser for already existing object of type: " + index.toString())
    }

    @Throws(GeneralSecurityException::class)
    fun registerSerializer(serializer: ParametersSerializer) {
        // Serializers are keyed by the parameters class they handle; the same idempotent and
        // conflict rules as registerParser apply.
        val index = SerializerIndex(serializer.parametersClass, ParametersSerialization::class.java)
        val hashMap = first as HashMap<Any, Any>
        if (!hashMap.containsKey(index)) {
            hashMap[index] = serializer
            return
        }
        val existing = hashMap[index] as ParametersSerializer
        if (existing == serializer && serializer == existing) {
            return
        }
        throw GeneralSecurityException("Attempt to register non-equal serializer for already existing object of type: " + index.toString())
    }

    @Throws(GeneralSecurityException::class)
    fun registerKeyParser(parser: KeyParser) {
        val identifier: ByteSequence = parser.objectIdentifier
        // Key parsers live in fourth and key serializers in third, matching the slot order of the
        // FormatRegistry constructor.
        val index = ParserIndex(KeySerialization::class.java, identifier)
        val hashMap = fourth as HashMap<Any, Any>
        if (!hashMap.containsKey(index)) {
            hashMap[index] = parser
            return
        }
        val existing = hashMap[index] as KeyParser
        if (existing == parser && parser == existing) {
            return
        }
        throw GeneralSecurityException("Attempt to register non-equal parser for already existing object of type: " + index.toString())
    }

    @Throws(GeneralSecurityException::class)
    fun registerKeySerializer(serializer: KeySerializer) {
        val index = SerializerIndex(serializer.keyClass, KeySerialization::class.java)
        val hashMap = third as HashMap<Any, Any>
        if (!hashMap.containsKey(index)) {
            hashMap[index] = serializer
            return
        }
        val existing = hashMap[index] as KeySerializer
        if (existing == serializer && serializer == existing) {
            return
        }
        throw GeneralSecurityException("Attempt to register non-equal serializer for already existing object of type: " + index.toString())
    }

    override fun onError(error: Exception) {
        when (type) {
            2 -> {
                // A failed second authentication cancels the migration and wraps the cause; role 2
                // has no reset fallback.
                Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", error)
                (fourth as MigrationRequest).callback.onError(Exception("Migration cancelled: Second biometric authentication failed", error))
            }
            else -> {
                val callback = third as StorageCallback
                val session = second as StorageSession
                Log.e("FlutterSecureStorage", "Data migration failed: ${error.message}", error)
                val storage = fourth as SecureStorage
                // With resetOnError, the callback gets the outcome of deleteAll instead of the
                // migration error, and the session's migration is marked finished either way.
                if (storage.options.resetOnError) {
                    Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
                    storage.deleteAll(session, callback)
                    SecureStorage.finishMigration(session)
                    return
                }
                Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
                // Without reset, the data stays as it was and the caller is told to enable
                // resetOnError or call deleteAll.
                callback.onError(Exception("Migration failed after algorithm change (${first as String?}). Enable resetOnError=true or call deleteAll().", error))
            }
        }
    }

    fun useDefaultTagSize() {
        when (type) {
            // Sets a 16-byte tag in third, which is what the builders read as tag size.
            6 -> { third = 16 }
            else -> { third = 16 }
        }
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(keySize: Int) {
        when (type) {
            6 -> {
                // Only 16, 24 and 32 bytes are accepted; any other size throws and first keeps its
                // previous value.
                if (keySize != 16 && keySize != 24 && keySize != 32) {
                    throw InvalidAlgorithmParameterException(
                        String.format(
                            "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                            keySize
                        )
                    )
                }
                first = keySize
            }
            else -> {
                if (keySize != 16 && keySize != 24 && keySize != 32) {
                    throw InvalidAlgorithmParameterException(
                        String.format(
                            "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                            keySize
                        )
                    )
                }
                first = keySize
            }
        }
    }

    fun useDefaultIvSize() {
        // 12 bytes is the default IV size, and setIvSize also accepts it.
        second = 12
    }

    @Throws(GeneralSecurityException::class)
    fun setIvSize(ivSize: Int) {
        // Only 12 and 16 bytes are accepted; a rejected size leaves second unchanged.
        if (ivSize != 12 && ivSize != 16) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                    ivSize
                )
            )
        }
        second = ivSize
    }

    // Runs the init tasks at most once, guarded by the mutex
    suspend fun runIfNeeded() {
        // Fast path: once the deferred is completed, callers return without taking the mutex.
        if ((second as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        (first as Mutex).withLock {
            // Checked again under the lock, because another coroutine may have finished the tasks
            // while this one waited; if runInitTasks throws, the deferred stays incomplete and
            // withLock releases the mutex, so a later call tries again.
            if ((second as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            runInitTasks()
            (second as CompletableDeferred<Unit>).complete(Unit)
        }
    }

    fun log(message: String, vararg args: Any?) {
        // Locale.US keeps number formatting the same on every device; the message is formatted
        // even when it is dropped.
        val formatted = String.format(Locale.US, message, *args)
        // The message is forwarded only when fourth holds a LogTarget; otherwise it is dropped.
        if ((fourth as LogTarget?) != null) {
            FlutterJNI.a(formatted)
        }
    }

    // Recycles bitmaps until both queues together hold fewer than 120 entries
    fun trimCache() {
        // All trimming holds the lock object in fourth, which must be non-null; otherwise the !!
        // throws.
        synchronized(fourth!!) {
            val evictFirst = first as PriorityQueue<*>
            val evictLast = second as PriorityQueue<*>
            // first is drained before second; for example, with 100 and 30 entries, 11 are polled
            // and recycled from first, leaving 119 in total.
            while (evictLast.size + evictFirst.size >= 120 && !evictFirst.isEmpty()) {
                (evictFirst.poll() as RenderedPart).bitmap.recycle()
            }
            // second is trimmed only if first ran empty while the total was still 120 or more; for
            // example, with 5 and 130 entries, first empties and second drops to 114, leaving 114
            // in total.
            while (evictLast.size + evictFirst.size >= 120 && !evictLast.isEmpty()) {
                (evictLast.poll() as RenderedPart).bitmap.recycle()
            }
        }
    }

    fun buildSpannableString(): SpannableString? {
        // Without text there is nothing to span, so null is returned rather than an empty string.
        if (first as String? == null) {
            return null
        }
        val spannable = SpannableString(first as String)
        val attributes = second as List<*>?
        if (attributes != null) {
            for (attribute in attributes as List<io.flutter.view.l_2>) {
                val ordinal = Ordinals.ordinalOf(attribute.c)
                // Ordinal 0 marks the span from attribute.a to attribute.b as verbatim for
                // text-to-speech, ordinal 1 applies a locale there, and any other ordinal is
                // skipped.
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        continue
                    }
                    val locale = Locale.forLanguageTag((attribute as io.flutter.view.j_2).d)
                    spannable.setSpan(LocaleSpan(locale), attribute.a, attribute.b, 0)
                    continue
                }
                spannable.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(), attribute.a, attribute.b, 0)
            }
        }
        val url = fourth as String?
        if (url != null && url.isNotEmpty()) {
            // A non-empty URL in fourth becomes a link over the whole text.
            spannable.setSpan(URLSpan(fourth as String), 0, (first as String).length, 0)
        }
        val localeTag = third as String?
        if (localeTag != null && localeTag.isNotEmpty()) {
            // A non-empty tag in third sets the locale of the whole text; it is added after the
            // per-attribute spans.
            val locale = Locale.forLanguageTag(third as String)
            spannable.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
        }
        return spannable
    }

    suspend fun runInitTasks() {
        val store = fourth as PersistentStore
        val tasks = third as List<*>?
        val state: StoreState
        // Non-empty tasks run through the coordinator's lock with an InitTasksBlock; without
        // tasks, the state is only read.
        if (tasks != null && !tasks.isEmpty()) {
            state = store.coordinator.lock(InitTasksBlock(store, this, null)) as StoreState
        } else {
            state = PersistentStore.readState(store, false) as StoreState
        }
        (fourth as PersistentStore).cache.update(state)
    }

    fun handleIntent(intent: Intent?, processNow: Boolean) {
        // -1 stands for a missing conversation id, so any negative id ends the method below.
        val conversationId = if (intent != null) intent.getLongExtra("conversation_id", -1L) else -1L
        if (intent == null) return
        val str = intent.getStringExtra("generation")
        if (str == null || conversationId < 0L) return

        val main_activity = first as MainActivity
        var session: JSONObject? = null
        try {
            val secrets = PushNotifier
            val sharedPreferences = main_activity.getSharedPreferences("crm_push_secret", 0)
            val string = sharedPreferences.getString("session", null)
            if (string != null) {
                // Any failure to read, decrypt or parse the stored session leaves it null, and the
                // generation check below then rejects the intent.
                session = JSONObject(secrets.decrypt(string))
            }
        } catch (e: Exception) {
            // ignored
        }
        // Only an intent whose generation equals the stored session's is accepted; for example,
        // conversation_id 42 with generation g1 against a stored g1 yields the map {id=42,
        // generation=g1}.
        if ((session?.optString("generation")) != str) return
        val source = Pair("id", conversationId)
        val generationPair = Pair("generation", str)
        val simpleDraweeView = mapOf(source, generationPair)
        fourth = simpleDraweeView
        // Removing both extras means the same intent passed again stops at the missing generation,
        // so it is never handled twice.
        intent.removeExtra("conversation_id")
        intent.removeExtra("generation")
        if (processNow) {
            (second as MethodChannel).invokeMethod("opened", simpleDraweeView, null)
            fourth = null
        }
    }

    companion object {
        /**
         * Returns the lowercase hex SHA-256 digest of the UTF-8 bytes of [input].
         */
        @JvmStatic
        fun sha256Hex(input: String): String {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            val bytes = input.toByteArray(Charsets.UTF_8)
            // 32 digest bytes give 64 hex characters; Formatter prints a negative Byte as
            // unsigned, so each byte always gives two digits.
            return messageDigest.digest(bytes).joinToString("") { "%02x".format(it) }
        }

        private var instance: SecureStorageHelper? = null

        @Synchronized
        @JvmStatic
        fun getInstance(): SecureStorageHelper {
            // The first call makes a role 0 instance (only an empty deque in fourth); the
            // companion lock ensures every later call gets that same instance.
            val currentInstance = instance ?: SecureStorageHelper(0).also { instance = it }
            return currentInstance
        }
    }

    fun dispatchSessionNotification(messageBody: String) {
        val activity = first as MainActivity
        var tokenMap: JSONObject? = null
        try {
            val secretRepo = PushNotifier
            val prefs = activity.getSharedPreferences("crm_push_secret", Context.MODE_PRIVATE)
            val raw = prefs.getString("session", null)
            if (raw != null) {
                // Any failure in reading or decrypting the session is swallowed, and then no work
                // is enqueued.
                tokenMap = JSONObject(secretRepo.decrypt(raw))
            }
        } catch (e: Exception) {
            // ignore
        }
        // optString never returns null, so work is enqueued whenever the stored session decrypts
        // and parses.
        tokenMap?.optString("generation")?.let { generation ->
            PushNotifier.enqueuePushWorkOptional(activity, messageBody, generation)
        }
    }

    fun getNativeLibraryPath(context: Context): File {
        // On Android this gives libflutter.so inside the app's private directory, which getDir
        // names app_lib.
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), libraryName)
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        // The check runs once and its result is cached in second; later permission changes are not
        // seen by this instance.
        if (second == null) {
            val granted = context.checkCallingOrSelfPermission(
                "android.permission.WAKE_LOCK"
            ) == 0
            second = granted
        }
        // Level 3 is Log.DEBUG; the hint is logged only when the permission is missing and debug
        // logging is enabled for the tag.
        if (!(second as Boolean) && Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return second as Boolean
    }

    fun hasNetworkStatePermission(context: Context): Boolean {
        // Same one-time check and caching as the wake lock check, but cached in third; a return
        // value of 0 is PERMISSION_GRANTED.
        if (third == null) {
            val granted = context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_NETWORK_STATE"
            ) == 0
            third = granted
        }
        if (!(third as Boolean) && Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d(
                "FirebaseMessaging",
                "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return third as Boolean
    }
}
