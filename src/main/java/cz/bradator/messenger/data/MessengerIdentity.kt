/*
 * Holds one device's identity: user, device, key pair and fingerprint.
 */
package cz.bradator.messenger.data

data class MessengerIdentity(
    val userId: String,
    val deviceId: String,
    val publicKeyB64: String,
    val privateKeyB64: String,
    val fingerprint: String,
)
