/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 256-bit key kept in the SharedPreferences
 * file named by the options. The constructor loads the Base64 key entry and unwraps it through
 * keyCipher, or on first use generates a random key, then wraps and stores it. encrypt and decrypt
 * share one Cipher, re-initialised on each call with a fresh random IV that travels at the front
 * of the output. Overlapping calls on one instance would disturb each other's cipher state.
 */
package app.storage

import android.content.Context
import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.NullCipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import securestorage.StorageOptions

class SecureStorageCipher23 @Throws(
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
constructor(context: Context, keyCipher: Cipher?, options: StorageOptions) {

    private var mAlias: String

    private lateinit var mKey: SecretKeySpec
    private lateinit var cipher: Cipher

    private lateinit var mSecureRandom: SecureRandom

    init {
        // The preferences file name also serves as the file holding the wrapped key.
        mAlias = options.getSharedPreferencesName()
        mSecureRandom = SecureRandom()
        // The stored AES key is wrapped and unwrapped with this cipher; with none given it is
        // stored as it is
        val localCipher = keyCipher ?: NullCipher()

        val prefs = context.getSharedPreferences(mAlias, Context.MODE_PRIVATE)

        val key: ByteArray
        val encryptedKeyb64 = prefs.getString(KEY_ALIAS, null)


        // An existing entry must be unwrapped by the same keyCipher that wrapped it; a different
        // one fails or yields wrong key bytes.
        if (encryptedKeyb64 != null) {
            val encryptedKey = Base64.decode(encryptedKeyb64, Base64.DEFAULT)
            key = localCipher.doFinal(encryptedKey)
            mKey = SecretKeySpec(key, "AES")
        } else {
            // 32 random bytes give an AES-256 key.
            key = ByteArray(32)
            mSecureRandom.nextBytes(key)
            mKey = SecretKeySpec(key, "AES")

            val encryptedKey = localCipher.doFinal(key)
            val encryptedKeyPrefs = Base64.encodeToString(encryptedKey, Base64.DEFAULT)
            val edit = prefs.edit()
            edit.putString(KEY_ALIAS, encryptedKeyPrefs)
            // apply writes asynchronously, but mKey is already set, so this instance works before
            // the write lands.
            edit.apply()
        }


        // Only obtained here; each encrypt or decrypt call initialises it with its own IV.
        cipher = Cipher.getInstance(AES_GCM)

    }

    /**
     * Generates IV
     * Encrypts the content
     * Prepends IV; the GCM tag is appended by the library
     * Output is 12 + n + 16 bytes; 10 bytes of plaintext give 38.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    fun encrypt(decrypted: ByteArray): ByteArray {
        // Generate IV bytes
        val iv = ByteArray(IV_SIZE_BYTES)
        // GCM must never reuse an IV under the same key, so every call draws a new one.
        mSecureRandom.nextBytes(iv)
        val gcmParameterSpec =
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, mKey, gcmParameterSpec)
        // Encrypt content
        val encrypted = cipher.doFinal(decrypted)
        //return IV + encrypted bytes + tag
        return ByteArray(iv.size + encrypted.size).apply {
            System.arraycopy(iv, 0, this, 0, iv.size)
            System.arraycopy(encrypted, 0, this, iv.size, encrypted.size)
        }
    }

    /**
     * The first IV_SIZE bytes are IV used for decryption
     * The rest is encrypted + 16-bytes tag
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    fun decrypt(encryptedContent: ByteArray): ByteArray {
        // Input under 12 bytes makes copyOfRange throw; under 28 bytes it cannot hold IV plus tag,
        // so doFinal fails.
        val iv = encryptedContent.copyOfRange(0, IV_SIZE_BYTES)
        val encrypted = encryptedContent.copyOfRange(IV_SIZE_BYTES, encryptedContent.size)
        val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        // Decrypt the cipher bytes
        cipher.init(Cipher.DECRYPT_MODE, mKey, gcmParameterSpec)
        // doFinal checks the tag first; tampered input or a wrong key throws AEADBadTagException,
        // a BadPaddingException.
        val decrypted = cipher.doFinal(encrypted)
        return decrypted
    }

    /**
     * Removes the stored wrapped AES key
     */
    fun deleteKey(context: Context) {
        // mKey stays in memory; the next construction makes a new key, so earlier ciphertext can
        // no longer be decrypted.
        context.getSharedPreferences(mAlias, Context.MODE_PRIVATE).edit()
            .remove(KEY_ALIAS).apply()
    }

    companion object {
        /**
         * The 16-byte tag counted in encrypt's output size.
         */
        private const val GCM_TAG_LENGTH_BITS = 128

        private const val IV_SIZE_BYTES = 12

        private const val KEY_ALIAS = "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK"

        private const val AES_GCM = "AES/GCM/NoPadding"
    }
}
