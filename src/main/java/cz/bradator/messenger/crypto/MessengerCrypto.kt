/*
 * Implements message crypto: X25519 keypairs held as NO_WRAP Base64 strings, short SHA-256
 * fingerprints, a per-conversation key derived from the X25519 shared secret through HKDF-SHA256,
 * and AES-GCM over UTF-8 text. The 32-byte result of deriveConversationKey is the key for encrypt
 * and decrypt. decrypt needs encrypt's ciphertext and nonce back unchanged. Each call builds its
 * own generator, digest or cipher.
 */
package cz.bradator.messenger.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.jce.provider.BouncyCastleProvider

object MessengerCrypto {

    /**
     * Runs once, on first use of the object, and skips adding a second provider when one is
     * already registered.
     */
    init {
        // Register BouncyCastle as the "BC" provider if it is not present yet
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /**
     * Used as HKDF info bytes, so these keys differ from any other HKDF use of the same secret and
     * salt.
     */
    private const val INFO = "HIRO_MESSENGER_V1"

    // -------------------------------------------------------------------------
    // Key generation
    // -------------------------------------------------------------------------

    data class Keypair(val publicKeyB64: String, val privateKeyB64: String)

    /**
     * Both halves are raw 32-byte X25519 encodings, which give 44-character Base64 strings.
     */
    fun generateKeypair(): Keypair {
        val generator = X25519KeyPairGenerator()
        generator.init(X25519KeyGenerationParameters(SecureRandom()))
        val kp = generator.generateKeyPair()
        val privParams = kp.private as X25519PrivateKeyParameters
        val pubParams = kp.public as X25519PublicKeyParameters
        return Keypair(
            publicKeyB64 = encodeBase64(pubParams.encoded),
            privateKeyB64 = encodeBase64(privParams.encoded)
        )
    }

    // -------------------------------------------------------------------------
    // Fingerprint
    // -------------------------------------------------------------------------

    fun fingerprint(publicKeyB64: String): String {
        // The digest covers the decoded key bytes rather than the Base64 text. The output looks
        // like ab12:cd34:ef56:7890.
        val bytes = decodeBase64(publicKeyB64)
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        // 8 bytes = first 4 pairs, hex, colon-separated
        return (0 until 4).joinToString(":") { i ->
            hash.copyOfRange(i * 2, i * 2 + 2).joinToString("") { b ->
                "%02x".format(b)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Key derivation
    // -------------------------------------------------------------------------

    fun deriveConversationKey(
        myPrivateKeyB64: String,
        theirPublicKeyB64: String,
        conversationId: String
    ): ByteArray {
        // Each constructor reads 32 bytes from offset 0, so each decoded key must hold at least
        // that many.
        val privateKey = X25519PrivateKeyParameters(decodeBase64(myPrivateKeyB64), 0)
        val publicKey = X25519PublicKeyParameters(decodeBase64(theirPublicKeyB64), 0)

        // My private key with their public key equals their private key with my public key. Both
        // peers therefore get the same secret and, given the same conversationId, the same key.
        val agreement = X25519Agreement()
        agreement.init(privateKey)
        val sharedSecret = ByteArray(32)
        agreement.calculateAgreement(publicKey, sharedSecret, 0)

        // Salt = SHA256 of conversationId, so two different conversations give different keys
        val salt = MessageDigest.getInstance("SHA-256").digest(conversationId.toByteArray(Charsets.UTF_8))

        // The shared secret is not used as the AES key directly. HKDF extracts with the salt and
        // expands with INFO into 32 bytes, an AES-256 key.
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(sharedSecret, salt, INFO.toByteArray(Charsets.UTF_8)))
        val okm = ByteArray(32)
        hkdf.generateBytes(okm, 0, okm.size)
        return okm
    }

    // -------------------------------------------------------------------------
    // Encrypt
    // -------------------------------------------------------------------------

    fun encrypt(key: ByteArray, plaintext: String): Pair<String, String> {
        // Each message gets a fresh random 12-byte nonce, because GCM must never reuse a nonce
        // under one key.
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        // The 16-byte tag is appended to the ciphertext. A 5-byte plaintext becomes 21 bytes, or
        // 28 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

        return encodeBase64(ciphertext) to encodeBase64(nonce)
    }

    // -------------------------------------------------------------------------
    // Decrypt
    // -------------------------------------------------------------------------

    fun decrypt(key: ByteArray, ciphertextB64: String, nonceB64: String): String {
        val ciphertext = decodeBase64(ciphertextB64)
        val nonce = decodeBase64(nonceB64)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        // If the key, nonce or ciphertext differ from encryption, doFinal throws
        // AEADBadTagException and returns no plaintext.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charsets.UTF_8)
    }

    // -------------------------------------------------------------------------
    // Base64 helpers (android.util.Base64, no line wrapping)
    // -------------------------------------------------------------------------

    private fun encodeBase64(data: ByteArray): String =
        Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Malformed Base64 throws IllegalArgumentException out of every public function that decodes.
     */
    private fun decodeBase64(text: String): ByteArray =
        Base64.decode(text, Base64.NO_WRAP)
}
