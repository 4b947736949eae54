// Stands in for Android's key store device: the "AndroidKeyStore" java.security provider, with a
// KeyStore of that type and an RSA KeyPairGenerator that takes a KeyGenParameterSpec. Its key pairs
// are real RSA keys kept in memory for the JVM's run. Installed for every Robolectric run by
// Installer (src/test/resources/META-INF/services).
package cz.dorvezo.stubs

import android.security.keystore.KeyGenParameterSpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Android key store stand-in") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.public?.let(::PublicKeyCertificate)
        override fun engineContainsAlias(alias: String) = unused()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = unused()
        override fun engineGetCreationDate(alias: String): Date = unused()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineDeleteEntry(alias: String) = unused()
        override fun engineAliases() = unused()
        override fun engineSize() = unused()
        override fun engineIsKeyEntry(alias: String) = unused()
        override fun engineIsCertificateEntry(alias: String) = unused()
        override fun engineGetCertificateAlias(cert: Certificate): String = unused()
        override fun engineStore(stream: OutputStream, password: CharArray?) = unused()
    }

    /** Generates an RSA key pair of the spec's size and keeps it under the spec's alias. */
    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unused()

        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA")
            .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair().also { entries[spec.keystoreAlias] = it }
    }

    /** The key store's certificate of a key pair: here only the carrier of its public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = unused()
        override fun verify(key: PublicKey) = unused()
        override fun verify(key: PublicKey, sigProvider: String?) = unused()
        override fun toString() = "certificate of $key"
    }

    /** Installs the provider before each Robolectric test, as Android does at process start. */
    class Installer : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() {
            // Each Robolectric sandbox has its own Android classes: a provider left by another
            // sandbox would hand this one specs of a foreign KeyGenParameterSpec class.
            if (Security.getProvider(NAME)?.javaClass != AndroidKeyStoreProvider::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }
    }

    private companion object {
        const val NAME = "AndroidKeyStore"
        val entries = ConcurrentHashMap<String, KeyPair>()

        fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
    }
}
