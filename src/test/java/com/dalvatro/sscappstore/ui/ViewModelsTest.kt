/*
 * Checks the three view models against the copied repository: which versions the App Store and
 * Installed tabs list, and how the beta setting and an unreachable server change that. It also
 * covers the denied-permission message and the cache figures Settings shows. Loads run in the
 * background, so each test waits on the view model's state with waitUntil.
 */
package com.dalvatro.sscappstore.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvatro.sscappstore.TestRepo
import com.dalvatro.sscappstore.data.UserPreferencesRepository
import com.dalvatro.sscappstore.model.ProductInfo
import com.dalvatro.sscappstore.ui.model.AppListState
import com.dalvatro.sscappstore.waitUntil
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ViewModelsTest {
    @get:Rule val repo = TestRepo()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Without beta versions: "1.1-beta" has "beta" in its name, and Scan Kiosk's only version has the key "Beta". */
    private val releases = mapOf("Field Notes" to listOf("1.0"), "Shift Planner" to listOf("2.0", "2.1"))

    /**
     * Reduces products to name and version list, for example "Field Notes" to ["1.0"].
     */
    private fun versions(products: List<ProductInfo>) = products.associate { product -> product.name to product.versions.map { it.version } }

    private fun loadAppStore(): AppListState {
        // A new view model on each call, so each load reads the setting as stored at that moment.
        val viewModel = AppListViewModel().apply { init(app); fetchProducts(app) }
        waitUntil { !viewModel.uiState.value.isLoading }
        return viewModel.uiState.value
    }

    @Test
    fun theAppStoreListsTheAndroidProducts() {
        val state = loadAppStore()
        assertEquals(releases, versions(state.products))
        assertEquals(listOf("Notes and photos from site visits.", "No description available."), state.products.map { it.description })
        assertNull(state.error)
    }

    @Test
    fun theInstalledTabHidesBetaVersionsToo() {
        val viewModel = MainViewModel(app).apply { fetchProducts() }
        waitUntil { !viewModel.uiState.value.isLoading }
        assertEquals(releases, versions(viewModel.uiState.value.serverProducts))
    }

    @Test
    fun theBetaSettingAppliesToTheNextLoad() {
        val settings = SettingsViewModel(app)
        // Reads the stored setting; the write happens in the background, so the test waits until
        // it lands before loading.
        val stored = { runBlocking { UserPreferencesRepository(app).showBetaVersions.first() } }
        settings.setShowBetaVersions(true)
        waitUntil { stored() }
        // With betas on, Field Notes gains 1.1-beta; with them off again, it is back to 1.0 alone.
        assertEquals(listOf("1.0", "1.1-beta"), versions(loadAppStore().products)["Field Notes"])

        settings.setShowBetaVersions(false)
        waitUntil { !stored() }
        assertEquals(listOf("1.0"), versions(loadAppStore().products)["Field Notes"])
    }

    @Test
    fun anUnreachableServerGivesNoProducts() {
        repo.stop()
        // With the server stopped the list is empty, and the error says so.
        assertEquals("No Android products found.", loadAppStore().error)
    }

    @Test
    fun aDeniedStoragePermissionIsExplained() {
        // Needs no init or server; the message is set at once.
        val viewModel = AppListViewModel().apply { onPermissionDenied() }
        assertEquals("Storage permission is required to download apps.", viewModel.uiState.value.error)
    }

    @Test
    fun theCacheInfoCountsDownloadsUntilTheCacheIsCleared() {
        val dir = File(app.getExternalFilesDir(null), "AppStore").apply { mkdirs() }
        File(dir, "a.apk").writeBytes(ByteArray(100))
        File(dir, "b.apk").writeBytes(ByteArray(50))
        val settings = SettingsViewModel(app).apply { updateCacheInfo() }
        // Two files of 100 and 50 bytes give CacheInfo(2, 150).
        waitUntil { settings.cacheInfo.value == CacheInfo(2, 150) }

        settings.clearCache()
        waitUntil { settings.cacheInfo.value == CacheInfo(0, 0) }
        // Clearing removes the AppStore folder itself, not only its files.
        assertFalse(dir.exists())
    }
}
