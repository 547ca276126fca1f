// The TLS certificate of the HTTPS stand-ins (the Dropbox API and web hosts): a self-signed
// certificate for a loopback address of its own (127.x.y.z, chosen at random per run so that runs
// side by side don't meet on port 443) made with the JDK's keytool; clients of a run or test
// trust it through trustManager/sslSocketFactory, or through trustByDefault().
package standin.signin

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object StandInTls {
    private const val PASSWORD = "stand-in"

    /** The loopback address the HTTPS stand-ins listen on. */
    val address: String = (1..3).joinToString(".", "127.") { (2 + java.util.Random().nextInt(250)).toString() }

    private val keyStoreFile: File by lazy {
        val file = File.createTempFile("sign-in-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,ip:$address", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
        file
    }

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    val serverContext: SSLContext by lazy {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD.toCharArray())
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Trusts the stand-in certificate (and nothing else). */
    val trustManager: X509TrustManager by lazy {
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"))
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trustStore)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    val sslSocketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory
    }

    /**
     * Makes clients created from now on with the platform's default trust (for example a plain
     * OkHttpClient built by the application) trust the stand-in certificate.
     */
    fun trustByDefault() {
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }
}
