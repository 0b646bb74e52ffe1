/*
 * Wraps a 32-byte conversation key for one device's X25519 public key and unwraps it with the
 * matching private key. zabal makes a fresh ephemeral key pair and derives an AES key from the
 * ECDH secret through odvod. It then encrypts with AES-GCM and packs everything into a fixed
 * 96-byte blob. rozbal parses that blob, repeats the agreement with the recipient's private key
 * and decrypts. Both sides must pass the same konverzaceId and verze, or the derived keys differ
 * and decryption fails. All keys and blobs travel as base64 without line wrapping.
 */
package cz.bradator.messenger.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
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

/**
 * Obal data klice konverzace pro jedno zarizeni.
 * Jednorazovy (ephemeral) X25519 ECDH -> HKDF-SHA256 -> AES-256-GCM.
 */
object KlicKonverzace {
    private const val INFO = "HIRO_MESSENGER_CK_V1"
    /**
     * The blob layout is: marker 0..3, ephemeral public key 4..35, nonce 36..47, then 32 bytes of
     * ciphertext followed by the 16-byte tag, 48..95.
     */
    private const val DELKA_OBALU = 4 + 32 + 12 + 16 + 32 // 96
    private const val ZNACKA = "HCK1"

    /** Vygeneruje novy 32B klic konverzace, vraci base64. */
    fun novyKlic(): String {
        val k = ByteArray(32)
        SecureRandom().nextBytes(k)
        return b64(k)
    }

    /** Odvod symetricky AES klic z ECDH sdileneho tajemstvi (ve tvaru raw X25519). */
    private fun odvod(shared: ByteArray, konverzaceId: String, verze: Int): ByteArray {
        // The salt is the SHA-256 of "id|verze", for example "abc|2", which ties the key to one
        // conversation and version.
        val sol = MessageDigest.getInstance("SHA-256")
            .digest("$konverzaceId|$verze".toByteArray())
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // HKDF extracts with the salt and expands with INFO as context, giving 32 bytes for
        // AES-256.
        hkdf.init(HKDFParameters(shared, sol, INFO.toByteArray()))
        val out = ByteArray(32)
        hkdf.generateBytes(out, 0, 32)
        return out
    }

    /** Zaobali kl_ck (base64) pro verejny klic cilove zarizeni. Vraci base64 obalu. */
    fun zabal(ckB64: String, verejnyKlicZarizeni: String, konverzaceId: String, verze: Int): String {
        val ck = b64d(ckB64)
        // A key of any other length throws IllegalArgumentException.
        require(ck.size == 32) { "ck musi mit 32 bajtu" }

        // Jednorazovy pin (ephemeral)
        val gen = X25519KeyPairGenerator()
        // A new key pair on each call means wrapping the same key twice gives different blobs.
        gen.init(X25519KeyGenerationParameters(SecureRandom()))
        val par = gen.generateKeyPair()
        val ephPriv = par.private as X25519PrivateKeyParameters
        val ephPub = (par.public as X25519PublicKeyParameters).encoded

        val shared = ByteArray(32)
        val ag = X25519Agreement(); ag.init(ephPriv)
        ag.calculateAgreement(X25519PublicKeyParameters(b64d(verejnyKlicZarizeni), 0), shared, 0)

        val klic = odvod(shared, konverzaceId, verze)
        // A random 12-byte nonce is used together with a 128-bit tag.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(klic, "AES"), GCMParameterSpec(128, nonce))
        // The 32-byte key encrypts to 48 bytes.
        val ct = cipher.doFinal(ck)   // ciphertext + 16B tag

        val blob = ByteArray(DELKA_OBALU)
        ZNACKA.toByteArray().copyInto(blob, 0)           // 0..3
        ephPub.copyInto(blob, 4)                          // 4..35
        nonce.copyInto(blob, 4 + 32)                      // 36..47
        ct.copyInto(blob, 4 + 32 + 12)                    // 48..
        return b64(blob)
    }

    /** Rozbali obal vlastnim privatnim klicem -> base64 klicu konverzace. */
    fun rozbal(obalB64: String, mujPrivatniKlic: String, konverzaceId: String, verze: Int): String {
        val data = b64d(obalB64)
        // The size and marker are checked before any cryptography. A mismatch throws
        // IllegalArgumentException.
        require(data.size == DELKA_OBALU && String(data, 0, 4) == ZNACKA) { "neznamy format obalu" }
        val soucin = ByteArray(32)
        val ag = X25519Agreement()
        ag.init(X25519PrivateKeyParameters(b64d(mujPrivatniKlic), 0))
        // Bytes 4..35 are the sender's ephemeral public key.
        ag.calculateAgreement(X25519PublicKeyParameters(data.copyOfRange(4, 36), 0), soucin, 0)

        val klic = odvod(soucin, konverzaceId, verze)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(klic, "AES"),
            GCMParameterSpec(128, data.copyOfRange(36, 48)))
        // doFinal checks the tag. A wrong key, id or version, or an altered blob, throws
        // AEADBadTagException.
        val ck = cipher.doFinal(data.copyOfRange(48, DELKA_OBALU))
        return b64(ck)
    }

    private fun b64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)
    /**
     * Surrounding whitespace is trimmed before decoding.
     */
    private fun b64d(text: String) = Base64.decode(text.trim(), Base64.NO_WRAP)
}
