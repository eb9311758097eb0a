/*
 * Loads the product list for the main screen and exposes it, with loading and error flags, through
 * a single StateFlow of MainState. fetchProducts reads the beta preference and pulls products from
 * the SFTP service. It strips beta versions when the preference is off, then adds the installed
 * products found by matching local package names against the mapping repository. Each call
 * publishes isLoading true first and false when it finishes or fails.
 */
package com.dalvatro.sscappstore.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvatro.sscappstore.data.ProductMappingRepository
import com.dalvatro.sscappstore.data.UserPreferencesRepository
import com.dalvatro.sscappstore.model.Product
import com.dalvatro.sscappstore.sftp.SftpService
import com.dalvatro.sscappstore.ui.model.MainState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(private val context: Context) : ViewModel() {

    private val sftpService = SftpService()
    private val userPreferencesRepository = UserPreferencesRepository(context)
    private val productMappingRepository = ProductMappingRepository(context)

    private val _uiState = MutableStateFlow(MainState())
    val uiState: StateFlow<MainState> = _uiState.asStateFlow()

    fun fetchProducts() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Reads the preference once per fetch, so toggling it later changes nothing until
                // fetchProducts runs again.
                val showBeta = userPreferencesRepository.showBetaVersions.first()
                
                val productsFromServer = sftpService.getAndroidProducts()
                    .let { list ->
                        if (showBeta) {
                            list // Return the full list if showBeta is true
                        } else {
                            // Filter out beta versions if showBeta is false
                            list.map { product ->
                                product.copy(
                                    versions = product.versions.filterNot {
                                        // A version is dropped if its version text contains beta
                                        // in any case or its key is exactly Beta; for example,
                                        // versions 1.0 and 1.1-beta leave only 1.0, and a product
                                        // whose only version is 2.0-Beta is removed entirely.
                                        it.version.contains("beta", ignoreCase = true) || it.key == "Beta"
                                    }
                                )
                            }.filter { it.versions.isNotEmpty() } // Also remove products that have no versions left
                        }
                    }

                val installedProducts = getInstalledProducts()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        serverProducts = productsFromServer,
                        installedProducts = installedProducts
                    )
                }
            } catch (e: Exception) {
                // Only the flags change here, so lists from an earlier successful fetch stay in
                // the state, and the exception detail is not kept.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Failed to fetch product list."
                    )
                }
            }
        }
    }

    /**
     * An installed package counts only when the mapping repository returns both a server name and
     * a version for it; all other packages are skipped.
     */
    private fun getInstalledProducts(): List<Product> {
        val pm = context.packageManager
        return pm.getInstalledPackages(PackageManager.GET_META_DATA)
            .mapNotNull { packageInfo ->
                val packageName = packageInfo.packageName
                val serverName = productMappingRepository.getServerName(packageName)
                val version = productMappingRepository.getVersion(packageName)
                
                if (serverName != null && version != null) {
                    Product(serverName = serverName, version = version)
                } else {
                    null
                }
            }
    }
}
