// Stands in for the native core's theme downloader (ThemeDownloader's natives): downloads the theme
// from the given URL into the app's files, reports progress, completion and untrusted certificates
// through the class's JNI callbacks on the main looper, and trusts certificates given as exceptions.
package cz.dorvezo.stubs

import android.os.Handler
import android.os.Looper
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.cloudsoftphone.ThemeDownloader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * Each construct call takes a new number from the shared counter, writes it into the real object's
 * nativeHandle field and maps it to its own Native record, which every other method finds through
 * that field, so construct must run first. downloadTheme clears the cancel flag and copies the
 * response on a new thread, checking the flag before each read. Its trust manager accepts a chain
 * the system rejects only when the URL's authority plus the leaf certificate's PEM was added as an
 * exception. Callbacks are posted to the main looper, and onDownloadComplete is skipped once
 * cancelled.
 */
@Implements(ThemeDownloader::class)
class ShadowThemeDownloader {
    @RealObject
    private lateinit var real: ThemeDownloader

    /** The native object: certificate exceptions ("authority PEM") and the cancel flag. */
    private class Native {
        val exceptions: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile
        var cancelled = false
    }

    @Implementation
    fun construct() {
        val handle = handles.incrementAndGet()
        natives[handle] = Native()
        ReflectionHelpers.setField(real, "nativeHandle", handle)
    }

    @Implementation
    fun cancel() {
        native().cancelled = true
    }

    @Implementation
    fun addCertificateException(url: String, certificate: String) {
        native().exceptions += "${URL(url).authority} $certificate"
    }

    @Implementation
    fun downloadTheme(url: String, version: Int) {
        val native = native().apply { cancelled = false }
        thread {
            var untrusted: X509Certificate? = null
            val system = systemTrust()
            val trust = object : X509TrustManager by system {
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    try {
                        system.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        if ("${URL(url).authority} ${pem(chain[0])}" in native.exceptions) return
                        untrusted = chain[0]
                        throw e
                    }
                }
            }
            val success = runCatching {
                val connection = URL(url).openConnection()
                if (connection is HttpsURLConnection) {
                    connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory
                }
                val length = connection.contentLengthLong
                var done = 0L
                var reported = -1
                connection.getInputStream().use { input ->
                    File(AndroidUtil.getContext().filesDir, "theme-$version").outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (!native.cancelled) {
                            val count = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, count)
                            done += count
                            val progress = if (length > 0) (done * 100 / length).toInt() else 0
                            if (progress != reported) callback("onDownloadProgress", ClassParameter.from(Int::class.java, progress))
                            reported = progress
                        }
                    }
                }
            }.isSuccess
            untrusted?.let { callback("onCertificateVerificationFailed", ClassParameter.from(String::class.java, url), ClassParameter.from(String::class.java, pem(it))) }
            if (!native.cancelled) callback("onDownloadComplete", ClassParameter.from(Boolean::class.java, success))
        }
    }

    private fun native(): Native = natives.getValue(ReflectionHelpers.getField(real, "nativeHandle"))

    /** Calls a JNI callback of the real object on the main looper, as the native core does. */
    private fun callback(name: String, vararg parameters: ClassParameter<*>) {
        Handler(Looper.getMainLooper()).post { ReflectionHelpers.callInstanceMethod<Any>(real, name, *parameters) }
    }

    companion object {
        private val handles = AtomicLong()
        private val natives = ConcurrentHashMap<Long, Native>()

        private fun systemTrust() = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

        private fun pem(certificate: X509Certificate) = "-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n"
    }
}
