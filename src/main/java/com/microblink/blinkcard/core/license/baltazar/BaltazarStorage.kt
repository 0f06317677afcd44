package com.microblink.blinkcard.core.license.baltazar

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The DataStore file name must stay the same, or previously stored responses will not be found.
 */
private val Context.baltazarDataStore: DataStore<Preferences>
        by preferencesDataStore(name = "com.microblink.blinkcard.sdk.baltazar.preferences")

/**
 * Keeps the last successful licence status-check response and its times across app restarts.
 * Times are Unix seconds; a time never stored reads as 0 and a response never stored as null.
 */
internal class BaltazarStorage(private val context: Context) {
    private companion object {
        val KEY_RESPONSE = stringPreferencesKey("last_server_response")
        val KEY_RESPONSE_TIME = longPreferencesKey("last_server_response_time")
        val KEY_SUBMIT_TIME = longPreferencesKey("last_server_submit_time")
    }

    suspend fun storeBaltazarResponse(response: String) {
        context.baltazarDataStore.edit { it[KEY_RESPONSE] = response }
    }

    suspend fun getLastServerResponse(): String? =
        context.baltazarDataStore.data.map { it[KEY_RESPONSE] }.first()

    suspend fun storeBaltazarServerResponseTime(timeSec: Long) {
        context.baltazarDataStore.edit { it[KEY_RESPONSE_TIME] = timeSec }
    }

    suspend fun getLastServerResponseTime(): Long =
        context.baltazarDataStore.data.map { it[KEY_RESPONSE_TIME] ?: 0L }.first()

    suspend fun storeBaltazarServerSubmitTime(timeSec: Long) {
        context.baltazarDataStore.edit { it[KEY_SUBMIT_TIME] = timeSec }
    }

    suspend fun getLastServerSubmitTime(): Long =
        context.baltazarDataStore.data.map { it[KEY_SUBMIT_TIME] ?: 0L }.first()
}
