/*
 * Keeps the session token, email and last-seen inbox id in one preferences DataStore. The flows
 * emit again on every change, while the suspend getters read a single snapshot with first(). save
 * writes the token and optional email in one atomic edit, and clear wipes every key.
 */
package ru.cydenix.monitor.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate keeps a single DataStore instance for this file name, shared by all
 * TokenStore objects.
 */
private val Context.dataStore by preferencesDataStore(name = "cydenix_prefs")

/** Хранит токен, email и id последнего просмотренного входящего сообщения в DataStore. */
class TokenStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("token")
    private val emailKey = stringPreferencesKey("email")
    private val inboxSeenKey = intPreferencesKey("inbox_seen_id")

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }
    val emailFlow: Flow<String?> = context.dataStore.data.map { it[emailKey] }
    // A missing key reads as 0, the same default that getInboxSeenId uses.
    val inboxSeenIdFlow: Flow<Int> = context.dataStore.data.map { it[inboxSeenKey] ?: 0 }

    suspend fun getToken(): String? = context.dataStore.data.first()[tokenKey]
    suspend fun getInboxSeenId(): Int = context.dataStore.data.first()[inboxSeenKey] ?: 0
    suspend fun saveInboxSeenId(id: Int) {
        context.dataStore.edit { it[inboxSeenKey] = id }
    }

    suspend fun save(token: String, email: String?) {
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = token
            // A null or blank email keeps any previously stored email instead of overwriting or
            // removing it.
            if (!email.isNullOrBlank()) prefs[emailKey] = email
        }
    }

    suspend fun clear() {
        // This also drops inboxSeenKey, so the seen id reads as 0 afterwards.
        context.dataStore.edit { it.clear() }
    }
}
