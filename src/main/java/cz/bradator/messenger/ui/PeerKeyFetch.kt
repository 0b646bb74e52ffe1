package cz.bradator.messenger.ui

import cz.bradator.messenger.data.MessengerApi

/**
 * Fetches the public key published for `peer`.
 *
 * @param api   the wired [MessengerApi].
 * @param peer  the peer whose key is looked up.
 * @return the key as returned by [MessengerApi.fetchPeerPublicKey].
 */
internal suspend fun fetchPeerKey(
    api: MessengerApi,
    peer: String,
): String? = api.fetchPeerPublicKey(peer)
