package com.microblink.blinkcard.core.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The DataStore file name must stay the same, or previously stored user IDs will not be found.
 */
internal val Context.localDataStore: DataStore<Preferences>
        by preferencesDataStore(name = "com.microblink.blinkcard.sdk.userid.preferences")

internal object UserIdProvider {
    private val KEY_USER_ID = stringPreferencesKey("user_id")
    suspend fun getUserId(context: Context): String {
        // first() takes only the current snapshot and does not keep collecting the flow.
        val userId = context.localDataStore.data.map { it[KEY_USER_ID] }.first()
        if (userId != null) return userId
        val newUUID = UUID.randomUUID().toString()
        // The new ID is persisted before returning, so later calls return the same value. Edits
        // run one at a time, so an ID a concurrent caller stored first is kept and returned.
        return context.localDataStore.edit { if (it[KEY_USER_ID] == null) it[KEY_USER_ID] = newUUID }[KEY_USER_ID]!!
    }
}
