/*
 * Robolectric tests for SecureStorageCipher23, built from the application context, an optional
 * AES/ECB cipher over a wrap key and a preferences name. They check that the key is tied to that
 * name, that output has a set size and a fresh IV, that altered bytes are rejected, and that
 * deleting the key empties the preferences.
 */
package app.storage

import android.content.Context
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import securestorage.StorageOptions

@RunWith(RobolectricTestRunner::class)
class SecureStorageCipherTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test uses its own wrap key.
     */
    private val wrapKey = KeyGenerator.getInstance("AES").generateKey()
    /**
     * Ten ASCII bytes, which keeps the expected output size easy to count.
     */
    private val plain = "ten bytes!".toByteArray()

    /**
     * Tests pass ENCRYPT_MODE when the storage may create and wrap a key, and DECRYPT_MODE to read
     * back a key already stored under the same name.
     */
    private fun keyCipher(mode: Int) =
        Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, wrapKey) }

    private fun storage(name: String, mode: Int) =
        SecureStorageCipher23(context, keyCipher(mode), StorageOptions(name))

    @Test
    fun keySetupWrapsOneKeyPerPreferencesName() {
        val encrypted = storage("first", Cipher.ENCRYPT_MODE).encrypt(plain)

        assertArrayEquals(plain, storage("first", Cipher.DECRYPT_MODE).decrypt(encrypted))
        val other = storage("second", Cipher.ENCRYPT_MODE)
        // A different name gets its own key, so authenticated decryption of the first name's data
        // fails.
        assertThrows(AEADBadTagException::class.java) { other.decrypt(encrypted) }

        val noWrap = StorageOptions("unwrapped")
        // With a null key cipher, two instances sharing a name still round-trip the data.
        val unwrapped = SecureStorageCipher23(context, null, noWrap).encrypt(plain)
        assertArrayEquals(plain, SecureStorageCipher23(context, null, noWrap).decrypt(unwrapped))
    }

    @Test
    fun encryptPrependsFreshIvAndAppendsTag() {
        val storage = storage("prefs", Cipher.ENCRYPT_MODE)

        val first = storage.encrypt(plain)
        // 12-byte IV, 10 plaintext bytes and 16-byte tag give 38 bytes.
        assertEquals(12 + 10 + 16, first.size)
        // A fresh IV on each call makes two encryptions of the same text differ.
        assertFalse(first.contentEquals(storage.encrypt(plain)))
    }

    @Test
    fun decryptReturnsPlainTextAndRejectsAlteredBytes() {
        val storage = storage("prefs", Cipher.ENCRYPT_MODE)
        val encrypted = storage.encrypt(plain)

        assertArrayEquals(plain, storage.decrypt(encrypted))
        // Index 15 lies past the 12-byte IV, inside the ciphertext, so the tag check must fail.
        encrypted[15] = (encrypted[15] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { storage.decrypt(encrypted) }
    }

    @Test
    fun deleteKeyRemovesStoredKeySoNewInstanceCannotDecrypt() {
        val storage = storage("prefs", Cipher.ENCRYPT_MODE)
        val encrypted = storage.encrypt(plain)

        storage.deleteKey(context)
        assertTrue(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).all.isEmpty())
        // The existing instance still decrypts, so deletion only affects instances created
        // afterwards.
        assertArrayEquals(plain, storage.decrypt(encrypted))
        val fresh = storage("prefs", Cipher.ENCRYPT_MODE)
        // The new instance sets up a new key, which cannot open data sealed under the deleted one.
        assertThrows(AEADBadTagException::class.java) { fresh.decrypt(encrypted) }
    }
}
