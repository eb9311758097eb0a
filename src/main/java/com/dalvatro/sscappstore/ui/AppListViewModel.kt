/*
 * Holds the app list screen state in uiState and feeds it from two sources: the download service's
 * shared state flow, and a product list fetched over SFTP and filtered by the beta preference.
 * Installed products come from mapping local package names through the mapping repository. Install
 * requests go to the download service only once unknown-source installs are allowed. init(context)
 * must be called before fetchProducts, because the lateinit repositories throw if they are read
 * before they are assigned.
 */
package com.dalvatro.sscappstore.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalvatro.sscappstore.data.ProductMappingRepository
import com.dalvatro.sscappstore.data.UserPreferencesRepository
import com.dalvatro.sscappstore.model.Product
import com.dalvatro.sscappstore.service.DownloadInstallService
import com.dalvatro.sscappstore.sftp.SftpService
import com.dalvatro.sscappstore.ui.model.AppListState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppListViewModel : ViewModel() {

    private val sftpService = SftpService()
    private val _uiState = MutableStateFlow(AppListState())
    val uiState: StateFlow<AppListState> = _uiState.asStateFlow()
    private lateinit var productMappingRepository: ProductMappingRepository
    private lateinit var userPreferencesRepository: UserPreferencesRepository

    /**
     * Runs at construction, so download state is mirrored even before init(context) is called.
     */
    init {
        observeServiceDownloadState()
    }

    fun init(context: Context) {
        productMappingRepository = ProductMappingRepository(context)
        userPreferencesRepository = UserPreferencesRepository(context)
    }
    
    private fun observeServiceDownloadState() {
        viewModelScope.launch {
            // On each service emission the download fields are copied. A null service error keeps
            // the existing error, so a fetch or permission message is not cleared by routine
            // progress updates.
            DownloadInstallService.downloadState.collect { serviceState ->
                _uiState.update { currentState ->
                    currentState.copy(
                        isDownloading = serviceState.isDownloading,
                        downloadingProductName = serviceState.downloadingProductName,
                        downloadingVersion = serviceState.downloadingVersion,
                        downloadProgress = serviceState.downloadProgress,
                        error = serviceState.error ?: currentState.error
                    )
                }
            }
        }
    }


    fun onPermissionDenied() {
        _uiState.update { it.copy(isLoading = false, error = "Storage permission is required to download apps.") }
    }

    fun fetchProducts(context: Context) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // first() reads the current preference once for this fetch and does not keep
                // watching it.
                val showBeta = userPreferencesRepository.showBetaVersions.first()
                val allProducts = sftpService.getAndroidProducts()
                val finalProducts = if (showBeta) {
                    allProducts
                } else {
                    // A version is dropped if its name contains "beta" in any case or its key is
                    // exactly "Beta". A product left with no versions is removed. For example,
                    // versions "1.0" and "2.0-Beta" keep only "1.0", and a product with only
                    // "1.1beta" disappears.
                    allProducts.mapNotNull { product ->
                        val filteredVersions = product.versions.filter { version ->
                            !version.version.contains("beta", ignoreCase = true) && version.key != "Beta"
                        }
                        if (filteredVersions.isNotEmpty()) {
                            product.copy(versions = filteredVersions)
                        } else null
                    }
                }
                val installed = getInstalledProducts(context)
                // An empty result sets only the error, so any products already in state stay as
                // they were.
                if (finalProducts.isEmpty()) {
                    _uiState.update { it.copy(isLoading = false, error = "No Android products found.") }
                } else {
                    _uiState.update { it.copy(isLoading = false, products = finalProducts, installedProducts = installed) }
                }
            } catch (e: Exception) {
                Log.e("AppListViewModel", "Failed to fetch product list", e)
                _uiState.update { it.copy(isLoading = false, error = "Failed to fetch product list.") }
            }
        }
    }

    private fun getInstalledProducts(context: Context): List<Product> {
        val packageManager = context.packageManager
        // Each installed package becomes a Product only when the mapping repository has both a
        // server name and a version for it; other packages are skipped.
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        return installedPackages.mapNotNull { packageInfo ->
            val packageName = packageInfo.packageName
            val productName = productMappingRepository.getServerName(packageName)
            val version = productMappingRepository.getVersion(packageName)
            if (productName != null && version != null) {
                Product(productName, version)
            } else null
        }
    }

    fun downloadAndInstallApk(context: Context, productName: String, version: String) {
        // Without permission the request is dropped, not queued, so the user must tap download
        // again after granting it.
        if (!canInstallFromUnknownSources(context)) {
            promptToEnableUnknownSources(context)
            return
        }
        
        DownloadInstallService.enqueue(context, productName, version)
    }

    private fun canInstallFromUnknownSources(context: Context): Boolean {
        // From Android O the check is a per-app grant; earlier versions use the global setting,
        // where a missing value reads as 0 and means not allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
        }
    }

    private fun promptToEnableUnknownSources(context: Context) {
        _uiState.update { it.copy(error = "Permission needed: Please enable app installations.") }
        // Below O only the error message is shown; no settings screen is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // The passed context may not be an Activity, so the new-task flag is needed to
                // start the settings screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
