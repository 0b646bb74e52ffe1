package cz.bradator.messenger.data

import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Důvěra k serveru Sentra.
 *
 * Certifikát s otiskem v důvěryhodných platí bez ohledu na CA; jinak se použije
 * systémová CA cesta. Ověření jména je výchozí, u vyjmenovaných cílů stačí
 * připnutý otisk i bez shody jména.
 */
object DuveraSentra {

    /**
     * Důvěryhodné otisky leaf certifikátu (SHA-256 DER, lowercase hex, bez
     * dvojteček).
     */
    private val OTISKY = setOf(
        "190d9003643b48821f9f6b3f470e95eaf1b3ee653a4ad3791ccee51e67abe60c",
    )

    /** Cíle, u kterých stačí připnutý otisk i bez shody jména. */
    private val NASI = setOf(
        "203.0.113.10",
        "server.example",
        "10.0.0.244",
        "10.66.66.1",
    )

    /**
     * Lowercase hex of SHA-256 over the DER encoding, the same format as the OTISKY entries.
     */
    private fun otisk(c: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(c.encoded)
            .joinToString("") { "%02x".format(it) }

    /** Systémový správce důvěry (výchozí CA). */
    private val delegat: X509TrustManager by lazy {
        // A null KeyStore loads the platform's default trusted CAs.
        val f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        f.init(null as KeyStore?)
        f.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** Připnutý otisk = důvěra, jinak systémová CA cesta. */
    private val spravce = object : X509TrustManager {
        override fun checkClientTrusted(ch: Array<X509Certificate>?, at: String?) =
            delegat.checkClientTrusted(ch, at)

        override fun checkServerTrusted(ch: Array<X509Certificate>?, at: String?) {
            val prvni = ch?.firstOrNull()
            // Only the first (leaf) certificate is compared; when it matches, the rest of the
            // chain is not checked.
            if (prvni != null && otisk(prvni) in OTISKY) return // připnutý anchor = důvěra
            delegat.checkServerTrusted(ch, at)
        }

        // Client checks and accepted issuers go straight to the system manager.
        override fun getAcceptedIssuers(): Array<X509Certificate> = delegat.acceptedIssuers
    }

    /**
     * Výchozí ověření jména; neshoda jména projde jen u vyjmenovaných cílů
     * s připnutým otiskem. Neznámá jména zůstávají striktní.
     */
    private val overovacJmena = HostnameVerifier { jmeno, relace ->
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(jmeno, relace)) return@HostnameVerifier true
        // Both must hold: the name is listed in NASI and the leaf fingerprint is pinned; a listed
        // name with an unpinned certificate fails.
        jmeno in NASI &&
            (relace.peerCertificates.firstOrNull() as? X509Certificate)
                ?.let { otisk(it) in OTISKY } == true
    }

    private val kontext: SSLContext by lazy {
        // Null key managers mean no client certificate is offered; null randomness uses the
        // default source.
        SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(spravce), null) }
    }

    /** Nastaví OkHttp klientovi připnutou důvěru a ověření jména. */
    fun uprav(b: OkHttpClient.Builder): OkHttpClient.Builder =
        b.sslSocketFactory(kontext.socketFactory, spravce).hostnameVerifier(overovacJmena)

    /** Stejná důvěra pro příp. zbývající raw HttpURLConnection volání. */
    fun uprav(c: HttpURLConnection): HttpURLConnection {
        // Plain HTTP connections are returned unchanged.
        if (c is HttpsURLConnection) {
            c.sslSocketFactory = kontext.socketFactory
            c.hostnameVerifier = overovacJmena
        }
        return c
    }
}
