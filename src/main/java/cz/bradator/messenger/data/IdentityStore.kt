/*
 * Keeps this device's messaging identity (a device id and a key pair) in encrypted shared
 * preferences and returns it as a MessengerIdentity. loadOrCreate reads the stored values; if
 * either key is missing or blank, it generates a new pair through MessengerCrypto and saves it
 * together with the device id. The fingerprint is not stored: it is recomputed from the public key
 * on each call, and the user id is only passed through.
 */
package cz.bradator.messenger.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cz.bradator.messenger.crypto.MessengerCrypto
import java.util.UUID

class IdentityStore(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "bradator_identity",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun loadOrCreate(userId: String = "local_user"): MessengerIdentity {
        val publicKey = prefs.getString(KEY_PUBLIC, null)
        val privateKey = prefs.getString(KEY_PRIVATE, null)
        // A missing device id becomes "dev_" plus the first 12 hex characters of a random UUID
        // without dashes, e.g. "dev_3f2a9c0b71d4". It is written only in the key-generation branch
        // below, so when keys exist but the id does not, each call yields a new one.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: "dev_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        if (publicKey.isNullOrBlank() || privateKey.isNullOrBlank()) {
            val keys = MessengerCrypto.generateKeypair()
            // apply() queues the disk write, so the identity returned below is built from the
            // freshly generated keys held here, not read back.
            prefs.edit()
                .putString(KEY_DEVICE_ID, deviceId)
                .putString(KEY_PUBLIC, keys.publicKeyB64)
                .putString(KEY_PRIVATE, keys.privateKeyB64)
                .apply()
            return MessengerIdentity(
                userId = userId,
                deviceId = deviceId,
                publicKeyB64 = keys.publicKeyB64,
                privateKeyB64 = keys.privateKeyB64,
                fingerprint = MessengerCrypto.fingerprint(keys.publicKeyB64),
            )
        }
        return MessengerIdentity(
            userId = userId,
            deviceId = deviceId,
            publicKeyB64 = publicKey,
            privateKeyB64 = privateKey,
            fingerprint = MessengerCrypto.fingerprint(publicKey),
        )
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_PUBLIC = "public_key_b64"
        const val KEY_PRIVATE = "private_key_b64"
    }
}
