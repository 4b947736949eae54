// Stands in for the native core's side of the main encryption key: it calls AndroidKeyStore's JNI
// entry points (transferKeyToNative, clearTransferredKey) as the core does and keeps the direct
// buffer it gets, reading the key from it.
package cz.dorvezo.stubs

import cz.dorvezo.ali.AndroidKeyStore
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer

object NativeKeyStore {
    private var buffer: ByteBuffer? = null

    fun transfer(): Boolean = ReflectionHelpers.callStaticMethod<Boolean>(AndroidKeyStore::class.java, "transferKeyToNative")
        .also { buffer = ReflectionHelpers.getStaticField(AndroidKeyStore::class.java, "SECURE_SHARED_BYTE_BUFFER") }

    fun clear() = ReflectionHelpers.callStaticMethod<Unit>(AndroidKeyStore::class.java, "clearTransferredKey")

    /** The key bytes as the buffer holds them now. */
    fun key(): ByteArray? = buffer?.let { ByteArray(it.capacity()).apply { it.duplicate().rewind().get(this) } }
}
