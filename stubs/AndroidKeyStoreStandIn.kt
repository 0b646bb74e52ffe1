/*
 * STAND-IN (stubs/): poskytovatel JCA „AndroidKeyStore“, který Robolectric nemá. Klíče drží jen
 * v paměti procesu; MasterKey a EncryptedSharedPreferences s ním šifrují jako na zařízení.
 * Registruje ho TestAplikace (testy a spuštění), hlavní kód nikdy.
 */
package cz.bradator.messenger.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Uloziste::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        private val klice: MutableMap<String, SecretKey> = ConcurrentHashMap()

        /** Nahradí případného poskytovatele z dřívějšího sandboxu Robolectricu. */
        fun instaluj() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    class Uloziste : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = klice[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This stub reports the current time on every call, while Android Keystore returns the
         * date the entry was actually created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in klice) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            klice[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { klice.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(klice.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in klice
        override fun engineSize() = klice.size
        override fun engineIsKeyEntry(alias: String) = alias in klice
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** AES klíč pod aliasem z KeyGenParameterSpec, vyrobený JDK. */
    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var delka = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { delka = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as android.security.keystore.KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) delka = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            // The key is a plain JDK AES key whose material can be read. Android Keystore keys do
            // not expose their encoded bytes and enforce the purposes and block modes from the
            // spec, whereas only the alias and key size are taken from the spec here.
            val g = KeyGenerator.getInstance("AES", "SunJCE").apply { init(delka) }
            return g.generateKey().also { klice[alias] = it }
        }
    }
}
