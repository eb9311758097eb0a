/*
 * Drives download and install end to end on the copied repository. AppListViewModel asks for
 * DownloadInstallService, and the test starts that service under Robolectric and waits for it to
 * stop itself. Results are read from the unpacked APK, the saved product mapping, broadcasts to
 * InstallResultReceiver, started activities and the service's shared downloadState. Tests alter
 * the repository copy to force reuse, unusual packs and failures.
 */
package com.dalvatro.sscappstore.service

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvatro.sscappstore.TestRepo
import com.dalvatro.sscappstore.data.ProductMappingRepository
import com.dalvatro.sscappstore.model.Product
import com.dalvatro.sscappstore.ui.AppListViewModel
import com.dalvatro.sscappstore.ui.MainViewModel
import com.dalvatro.sscappstore.waitUntil
import com.github.luben.zstd.Zstd
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(AndroidJUnit4::class)
class DownloadInstallServiceTest {
    @get:Rule val repo = TestRepo()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Initialised once per test instance, so every install in a test goes through the same view
     * model and its error text.
     */
    private val appStore = AppListViewModel().apply { init(app) }

    @Before
    fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /** Taps Install, then does the host's part: starts the service the app asked for and lets it finish. */
    private fun install(product: String, version: String): DownloadInstallService {
        appStore.downloadAndInstallApk(app, product, version)
        // Robolectric records a start request without running it, so the service is built from the
        // recorded intent and given start id 1; it stops itself when its queue is done.
        val service = Robolectric.buildService(DownloadInstallService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
        return service
    }

    /**
     * For example AppStore/Field Notes-1.0.apk under the app's external files folder.
     */
    private fun unpacked(product: String, version: String) = File(app.getExternalFilesDir(null), "AppStore/$product-$version.apk")

    /**
     * Each broadcast addressed to InstallResultReceiver counts as one committed install session.
     */
    private fun committedSessions() = shadowOf(app).broadcastIntents.count { it.component?.className == InstallResultReceiver::class.java.name }

    @Test
    fun installsAVersionThatTheInstalledTabThenShows() {
        install("Field Notes", "1.0")
        assertEquals("com.example.fieldnotes", app.packageManager.getPackageArchiveInfo(unpacked("Field Notes", "1.0").path, 0)?.packageName)
        assertEquals("Field Notes", ProductMappingRepository(app).getServerName("com.example.fieldnotes"))
        assertEquals(1, committedSessions())

        // Makes the package manager report the package installed; both tabs then reload and must
        // pair it, through the saved mapping, with Field Notes 1.0.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.fieldnotes" })
        val installedTab = MainViewModel(app).apply { fetchProducts() }
        appStore.fetchProducts(app)
        waitUntil { !installedTab.uiState.value.isLoading && !appStore.uiState.value.isLoading }
        assertEquals(listOf(Product("Field Notes", "1.0")), installedTab.uiState.value.installedProducts)
        assertEquals(listOf(Product("Field Notes", "1.0")), appStore.uiState.value.installedProducts)
    }

    @Test
    fun worksItsQueueOneTaskAtATimeAndIgnoresADuplicate() {
        listOf("1.0", "1.1-beta", "1.1-beta").forEach { appStore.downloadAndInstallApk(app, "Field Notes", it) }
        val service = Robolectric.buildService(DownloadInstallService::class.java).create().get()
        // The third request repeats the second. All recorded starts go to one service in order
        // with start ids 1, 2 and 3, until none is left.
        generateSequence { shadowOf(app).nextStartedService }.forEachIndexed { i, intent -> service.onStartCommand(intent, 0, i + 1) }
        // Read right after the starts, while the work runs under a foreground notification and a
        // held wake lock.
        assertEquals(1, DownloadInstallService.downloadState.value.queueSize)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        waitUntil { shadowOf(service).isStoppedBySelf }
        // Two sessions for three requests, as the duplicate was dropped; afterwards the wake lock
        // is released and the foreground state ended.
        assertEquals(2, committedSessions())
        assertTrue(unpacked("Field Notes", "1.1-beta").exists())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun aSecondRequestReusesTheUnpackedFile() {
        install("Field Notes", "1.0")
        // With the packs gone, the second install can only succeed by using the APK unpacked the
        // first time.
        File(repo.repo, "Files").deleteRecursively()
        install("Field Notes", "1.0")
        assertNull(DownloadInstallService.downloadState.value.error)
        assertEquals(2, committedSessions())
    }

    @Test
    fun unpacksAFileThatFillsItsLastBlock() {
        // The sample's packs end in a partial block; here the last frame holds no bytes.
        val data = ByteArray(1024) { (it % 7).toByte() }
        // 1024 bytes split into two 512-byte blocks plus an empty third frame, each compressed on
        // its own.
        val frames = listOf(data.copyOfRange(0, 512), data.copyOfRange(512, 1024), ByteArray(0)).map { Zstd.compress(it) }
        // A 28-byte little-endian header: the 4-byte tag, the ints 1, 512 (the split size above)
        // and 1024 (the whole size), then one size per frame, 3 × 4 = 12 bytes; the frames follow
        // in order.
        val header = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put("GCPF".toByteArray()).putInt(1).putInt(512).putInt(data.size)
        frames.forEach { header.putInt(it.size) }
        File(repo.repo, "Files/full.pck").writeBytes(frames.fold(header.array()) { pack, frame -> pack + frame })
        // Old Gadget has no versions in the product list, yet the install needs only this manifest
        // naming the pack.
        File(repo.repo, "Manifests/Old Gadget.1.0.json").writeText("""{"files": {"gadget.apk": "full.pck"}}""")

        install("Old Gadget", "1.0")
        assertArrayEquals(data, unpacked("Old Gadget", "1.0").readBytes())
    }

    @Test
    fun itsErrorsReachTheAppStore() {
        // Each failure leaves its own message in the App Store's error: a missing manifest, a
        // missing pack, and a file that is not a pack, whose message names only the product.
        File(repo.repo, "Manifests/Shift Planner.2.1.json").delete()
        install("Shift Planner", "2.1")
        assertEquals("Package info not found for Shift Planner 2.1", appStore.uiState.value.error)

        File(repo.repo, "Files/245f5b161bd036c6.pck").delete()
        install("Shift Planner", "2.0")
        assertEquals("Download failed for Shift Planner 2.0", appStore.uiState.value.error)

        File(repo.repo, "Files/b43e5dbe2e3be0d7.pck").writeText("not a pack")
        install("Scan Kiosk", "0.9")
        assertEquals("Unpacking failed for Scan Kiosk", appStore.uiState.value.error)
    }

    @Test
    fun whenNoSessionCanBeWrittenTheApkOpensThroughTheFileProvider() {
        // A directory at the APK's path keeps a session from being written, so the service opens
        // the APK through its content URI, with the name's space encoded as %20.
        unpacked("Field Notes", "1.0").mkdirs()
        install("Field Notes", "1.0")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.dalvatro.sscappstore.provider/app_store/Field%20Notes-1.0.apk", view.dataString)
    }

    @Test
    fun withoutInstallPermissionItOpensTheSettingAndQueuesNothing() {
        // Without permission to request installs, the view model sets the error, opens the
        // unknown-sources setting for this package and starts no service.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        appStore.downloadAndInstallApk(app, "Field Notes", "1.0")
        assertEquals("Permission needed: Please enable app installations.", appStore.uiState.value.error)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.dalvatro.sscappstore", settings.dataString)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aPendingUserActionOpensTheConfirmationScreen() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends what the installer would: a pending-user-action status carrying the confirmation
        // intent. The fill-in extras reach the receiver only because the PendingIntent is mutable.
        PendingIntent.getBroadcast(app, 0, Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_MUTABLE).send(
            app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)
        )
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The receiver is not an activity, so the confirmation screen must start in a new task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
