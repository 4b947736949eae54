/*
 * Runs ThemeDownloader against a local HTTPS server whose self-signed certificate is made by
 * keytool, and collects the progress, completion and certificate callbacks in lists. The first
 * download of the URL fails and offers the certificate, which the listener adds as an exception
 * through the handler. A second download of the same URL then succeeds without asking again and
 * writes the bytes to theme-7 under filesDir. awaitCompletions sleeps and idles the Robolectric
 * main looper until the wanted number of completions has arrived or 20 seconds have passed.
 */
package cz.dorvezo.cloudsoftphone

import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends
class ThemeDownloaderTest {
    @Test
    fun themeDownloadsWithProgressOnceItsUntrustedCertificateIsAccepted() {
        val theme = Random.nextBytes(100_000)
        val server = httpsServer().apply {
            createContext("/theme") { it.sendResponseHeaders(HttpURLConnection.HTTP_OK, theme.size.toLong()); it.responseBody.use { body -> body.write(theme) } }
            start()
        }
        val url = "https://127.0.0.1:${server.address.port}/theme"
        val progress = mutableListOf<Int>()
        val completions = mutableListOf<Boolean>()
        val rejected = mutableListOf<String>()
        val downloader = object : ThemeDownloader() {
            init {
                progressListener = ThemeDownloader.DownloadProgressListener { progress += it }
                completeListener = ThemeDownloader.DownloadCompleteListener { completions += it }
                // Records each offered certificate and adds it as an exception for that URL, which
                // lets the retry below succeed.
                verificationListener = CertificateVerificationListener { handler, url, certificate ->
                    handler.addCertificateException(url, certificate.also { rejected += it })
                }
            }
        }
        downloader.downloadTheme(url, 7)
        awaitCompletions(completions, 1)
        // The first attempt completes with false, and exactly one certificate in PEM form was
        // offered.
        assertEquals(listOf(false), completions)
        assertTrue(rejected.single().startsWith("-----BEGIN CERTIFICATE-----"))

        downloader.downloadTheme(url, 7)
        awaitCompletions(completions, 2)
        server.stop(0)
        assertEquals(listOf(false, true), completions)
        // Still one: the exception added earlier keeps the second download from asking again.
        assertEquals(1, rejected.size)
        assertEquals(100, progress.last())
        // The theme id 7 passed to downloadTheme becomes the file name theme-7.
        assertArrayEquals(theme, File(RuntimeEnvironment.getApplication().filesDir, "theme-7").readBytes())
    }

    private fun awaitCompletions(completions: List<Boolean>, count: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        // A timeout isn't reported here, so it shows up as a failure of the asserts that follow.
        while (completions.size < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A server on this machine with a self-signed certificate for 127.0.0.1, made by keytool. */
    private fun httpsServer(): HttpsServer {
        // createTempFile only reserves a unique name, and deleting the empty file leaves the path
        // free for keytool to create a new keystore.
        val store = File.createTempFile("server", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret",
        ).redirectErrorStream(true).start()
        // keytool has to exit with 0 before the keystore is read.
        assertEquals(0, process.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers
        // The server side needs only key managers, so no trust managers are given.
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        // Port 0 makes the system pick a free port, which is read back through
        // server.address.port.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
    }
}
