/*
 * Tests AndroidKeyStore.createMainEncryptionKey against the key file it writes under filesDir and
 * the NativeKeyStore stub, whose key() shows the 32-byte key that transfer() handed over. A later
 * call keeps a sound file byte for byte and hands over the same key. Any damage to the file makes
 * transfer() fail, and the next call produces a different key.
 */
package cz.dorvezo.ali

import cz.dorvezo.stubs.NativeKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidKeyStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val keyFile = File(context.filesDir, "_key_persistent")

    @Test
    fun keyIsKeptAcrossCallsTransferredAndCleared() {
        AndroidKeyStore.createMainEncryptionKey(context)
        val stored = keyFile.readBytes()
        assertTrue(NativeKeyStore.transfer())
        val key = NativeKeyStore.key()!!
        assertEquals(32, key.size)

        AndroidKeyStore.createMainEncryptionKey(context)
        assertArrayEquals(stored, keyFile.readBytes())
        assertTrue(NativeKeyStore.transfer())
        assertArrayEquals(key, NativeKeyStore.key())

        // After clear, key() holds only zero bytes, so the held key is overwritten and not merely
        // dropped.
        NativeKeyStore.clear()
        assertArrayEquals(ByteArray(32), NativeKeyStore.key())
    }

    @Test
    fun damagedKeyFileMakesANewKey() {
        AndroidKeyStore.createMainEncryptionKey(context)
        assertTrue(NativeKeyStore.transfer())
        val key = NativeKeyStore.key()!!
        // Adding one to the last byte damages the stored file in place, and transfer then fails
        // before any new key is made.
        keyFile.writeBytes(keyFile.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertFalse(NativeKeyStore.transfer())

        AndroidKeyStore.createMainEncryptionKey(context)
        assertTrue(NativeKeyStore.transfer())
        assertFalse(key.contentEquals(NativeKeyStore.key()))

        // a file cut short, or with its encrypted part damaged, makes a new key too
        for (damage in listOf<(ByteArray) -> ByteArray>({ it.copyOf(100) }, { it.also { it[0] = (it[0] + 1).toByte() } })) {
            // Each damage is applied to the file written in the previous pass, so each new key is
            // compared with the one just before it.
            val before = NativeKeyStore.key()!!
            keyFile.writeBytes(damage(keyFile.readBytes()))
            AndroidKeyStore.createMainEncryptionKey(context)
            assertTrue(NativeKeyStore.transfer())
            assertFalse(before.contentEquals(NativeKeyStore.key()))
        }
    }
}
