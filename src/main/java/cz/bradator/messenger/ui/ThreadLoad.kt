package cz.bradator.messenger.ui

import cz.bradator.messenger.data.ConversationRow
import cz.bradator.messenger.data.IdentityStore
import cz.bradator.messenger.data.MessageRow
import cz.bradator.messenger.data.MessengerApi
import cz.bradator.messenger.data.MessengerIdentity

/**
 * Loads this device's identity, creating its key pair on first use.
 *
 * @param identityStore the store that keeps the keys.
 */
internal suspend fun loadIdentity(
    identityStore: IdentityStore,
): MessengerIdentity = identityStore.loadOrCreate()

/**
 * Fetches the encrypted messages of `conversation`.
 *
 * @param api          the wired [MessengerApi].
 * @param conversation the conversation whose messages are loaded.
 * @return the rows as returned by [MessengerApi.fetchMessages].
 */
internal suspend fun loadMessages(
    api: MessengerApi,
    conversation: ConversationRow,
): List<MessageRow> = api.fetchMessages(conversation.id)
