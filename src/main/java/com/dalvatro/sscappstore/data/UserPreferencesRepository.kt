/*
 * Keeps the user's beta-versions toggle in a Preferences DataStore file named "settings", read as
 * a Flow of Booleans and written through a suspending edit.
 */
package com.dalvatro.sscappstore.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore instance per process for this file name.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class UserPreferencesRepository(context: Context) {

    private val dataStore: DataStore<Preferences> = context.dataStore

    private object PreferencesKeys {
        val SHOW_BETA_VERSIONS = booleanPreferencesKey("show_beta_versions")
    }

    // Emits false until the key has been written, and emits again whenever the stored preferences
    // change.
    val showBetaVersions: Flow<Boolean> = dataStore.data
        .map { preferences ->
            preferences[PreferencesKeys.SHOW_BETA_VERSIONS] ?: false
        }

    suspend fun setShowBetaVersions(showBeta: Boolean) {
        // edit suspends until the change has been written.
        dataStore.edit { settings ->
            settings[PreferencesKeys.SHOW_BETA_VERSIONS] = showBeta
        }
    }
}
