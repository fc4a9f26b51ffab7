package ru.cydenix.monitor.data.repository

import ru.cydenix.monitor.data.local.TokenStore

/** Помнит наибольший id просмотренного входящего между запусками. */
class InboxSeen(private val tokenStore: TokenStore) {

    suspend fun markSeen(id: Int) {
        if (id > tokenStore.getInboxSeenId()) tokenStore.saveInboxSeenId(id)
    }
}
