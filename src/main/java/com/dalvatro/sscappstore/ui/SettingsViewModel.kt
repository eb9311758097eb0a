/*
 * Backs the settings screen: it mirrors the beta-versions preference as a StateFlow, writes
 * changes back to the preferences repository, and reports and clears the AppStore download folder
 * under the app's external files directory. clearCache deletes that folder on the IO dispatcher
 * and then calls updateCacheInfo to publish the new count and size.
 */
package com.dalvatro.sscappstore.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvatro.sscappstore.data.UserPreferencesRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val context: Context) : ViewModel() {

    private val userPreferencesRepository = UserPreferencesRepository(context)

    private val _cacheInfo = MutableStateFlow(CacheInfo())
    val cacheInfo: StateFlow<CacheInfo> = _cacheInfo.asStateFlow()

    /**
     * Starts as false until the repository emits, and keeps collecting for five seconds after the
     * last subscriber leaves.
     */
    val showBetaVersions: StateFlow<Boolean> = userPreferencesRepository.showBetaVersions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    fun setShowBetaVersions(showBeta: Boolean) {
        viewModelScope.launch {
            userPreferencesRepository.setShowBetaVersions(showBeta)
        }
    }

    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) {
            val downloadDir = File(context.getExternalFilesDir(null), "AppStore")
            if (downloadDir.exists()) {
                downloadDir.deleteRecursively()
            }
            updateCacheInfo()
        }
    }

    fun updateCacheInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            val downloadDir = File(context.getExternalFilesDir(null), "AppStore")
            if (downloadDir.exists() && downloadDir.isDirectory) {
                val files = downloadDir.listFiles()
                // Counts only the direct entries of the folder; when listFiles returns null, the
                // result is zero files and zero bytes.
                val totalSize = files?.sumOf { it.length() } ?: 0L
                _cacheInfo.value = CacheInfo(files?.size ?: 0, totalSize)
            } else {
                _cacheInfo.value = CacheInfo()
            }
        }
    }
}
