/*
 * Runs a foreground service that downloads app packages over SFTP one at a time, unpacks them into
 * APKs and hands them to the system installer. Callers go through enqueue, which starts the
 * service with an intent. onStartCommand adds a task to an in-memory queue, and processQueue takes
 * one task, starts the foreground notification and runs executeDownloadAndInstall on an IO
 * coroutine. When a task finishes, successfully or not, its finally block calls processQueue
 * again, so tasks run strictly in sequence until the queue is empty and the service stops itself.
 * Progress, queue size and the last error are published through a companion StateFlow that
 * outlives any single service instance, and mirrored in a single progress notification.
 */
package com.dalvatro.sscappstore.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.github.luben.zstd.Zstd
import com.dalvatro.sscappstore.MainActivity
import com.dalvatro.sscappstore.R
import com.dalvatro.sscappstore.data.ProductMappingRepository
import com.dalvatro.sscappstore.sftp.SftpService
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadInstallService : Service() {
    companion object {
        const val ACTION_ENQUEUE = "com.dalvatro.sscappstore.action.ENQUEUE"
        const val EXTRA_PRODUCT_NAME = "extra_product_name"
        const val EXTRA_VERSION = "extra_version"
        const val CHANNEL_ID = "ssc_app_store_download_channel"
        const val NOTIFICATION_ID = 1001

        /**
         * Held in the companion so the UI can observe it without binding to the service. An error
         * stays set after a task ends and is cleared only when processQueue starts the next task.
         */
        private val _downloadState = MutableStateFlow(ServiceDownloadState())
        val downloadState: StateFlow<ServiceDownloadState> = _downloadState.asStateFlow()

        /**
         * On Android O and later the service is started as a foreground service, which obliges it
         * to call startForeground soon; processQueue does that as soon as it takes a task.
         */
        fun enqueue(context: Context, productName: String, version: String) {
            val intent = Intent(context, DownloadInstallService::class.java).apply {
                action = ACTION_ENQUEUE
                putExtra(EXTRA_PRODUCT_NAME, productName)
                putExtra(EXTRA_VERSION, version)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * SupervisorJob keeps one failed task coroutine from cancelling the scope, so later tasks can
     * still be launched. The scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sftpService = SftpService()
    private lateinit var productMappingRepository: ProductMappingRepository
    private var wakeLock: PowerManager.WakeLock? = null

    private val taskQueue = ConcurrentLinkedQueue<DownloadTask>()
    /**
     * Keeps two tasks from running at once. It is read and set inside the synchronized
     * processQueue and reset in the task coroutine's finally block.
     */
    private var isProcessingQueue = false

    override fun onCreate() {
        super.onCreate()
        productMappingRepository = ProductMappingRepository(this)
        createNotificationChannel()

        // Initialize WakeLock to prevent CPU shutdown during background downloads
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Created once here, but acquired only per task in processQueue. It is released when the
        // queue drains or the service is destroyed.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SSCAppStore::BackgroundDownloadWakeLock")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without this action, or with a missing or empty name or version, are ignored.
        // START_NOT_STICKY means the system does not restart the service after it is killed, so
        // the in-memory queue is lost then.
        if (intent?.action == ACTION_ENQUEUE) {
            val productName = intent.getStringExtra(EXTRA_PRODUCT_NAME)
            val version = intent.getStringExtra(EXTRA_VERSION)
            if (!productName.isNullOrEmpty() && !version.isNullOrEmpty()) {
                val task = DownloadTask(productName, version)
                // Skips a task that is already waiting, as judged by DownloadTask equality. The
                // task currently running has already been polled out, so the same product and
                // version can be queued again while it runs.
                if (!taskQueue.contains(task)) {
                    taskQueue.add(task)
                    _downloadState.update { it.copy(queueSize = taskQueue.size) }
                }
                // Called even for duplicates; it returns at once if a task is running, so the
                // queue is only advanced by one caller at a time.
                processQueue()
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        releaseWakeLock()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        wakeLock?.let {
            // Checking isHeld keeps a single hold per run, so the one release in releaseWakeLock
            // is enough.
            if (!it.isHeld) {
                // Hold for up to 30 minutes
                it.acquire(30 * 60 * 1000L)
                Log.d("DownloadInstallService", "Partial WakeLock acquired")
            }
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.d("DownloadInstallService", "Partial WakeLock released")
            }
        }
    }

    /**
     * Synchronized because it is entered both from onStartCommand on the main thread and from task
     * coroutines on IO threads.
     */
    @Synchronized
    private fun processQueue() {
        if (isProcessingQueue) return
        val nextTask = taskQueue.poll()
        // An empty queue means everything is done, so the notification is removed, the wake lock
        // released and the service stopped.
        if (nextTask == null) {
            stopForegroundService()
            return
        }

        isProcessingQueue = true
        acquireWakeLock()
        // Uses the same NOTIFICATION_ID as updateNotification, so later progress updates replace
        // this notification in place.
        startForeground(NOTIFICATION_ID, buildNotification(nextTask.productName, nextTask.version, 0))
        
        _downloadState.update { it.copy(
            isDownloading = true,
            downloadingProductName = nextTask.productName,
            downloadingVersion = nextTask.version,
            downloadProgress = 0,
            error = null,
            queueSize = taskQueue.size
        ) }

        // Exceptions from the task become an error in downloadState. Failures that
        // executeDownloadAndInstall reports itself set the error and return normally. Both paths
        // reach the finally block.
        serviceScope.launch {
            try {
                executeDownloadAndInstall(nextTask.productName, nextTask.version)
            } catch (e: Exception) {
                Log.e("DownloadInstallService", "Error processing task ${nextTask.productName}", e)
                _downloadState.update { it.copy(error = "Failed to install ${nextTask.productName}: ${e.message}") }
            } finally {
                isProcessingQueue = false
                // Let the UI see we've moved to the next or finished
                _downloadState.update { it.copy(
                    isDownloading = false,
                    downloadingProductName = null,
                    downloadingVersion = null,
                    downloadProgress = 0,
                    queueSize = taskQueue.size
                ) }
                // Goes round again through the coroutine: this starts the next queued task or, if
                // none is left, stops the service.
                processQueue()
            }
        }
    }

    private suspend fun executeDownloadAndInstall(productName: String, version: String) {
        // 1. Reuse a previously unpacked APK if present
        val localAppStoreDir = File(getExternalFilesDir(null), "AppStore")
        if (!localAppStoreDir.exists()) {
            localAppStoreDir.mkdirs()
        }
        
        // The cache key is just product and version, so an APK unpacked earlier for the same pair
        // is installed again without contacting the server.
        val extractedApkFile = File(localAppStoreDir, "$productName-$version.apk")
        if (extractedApkFile.exists()) {
            // A null result, meaning the archive could not be parsed, skips saving the mapping,
            // but installation is still attempted.
            val packageInfo = packageManager.getPackageArchiveInfo(extractedApkFile.path, 0)
            if (packageInfo != null) {
                productMappingRepository.saveMapping(productName, packageInfo.packageName, version)
            }
            updateNotification(productName, version, 100, "Installing...")
            installApk(extractedApkFile)
            return
        }

        // 2. Resolve the encrypted package name on the server
        val encryptedName = sftpService.getEncryptedApkName(productName, version)
        if (encryptedName == null) {
            _downloadState.update { it.copy(error = "Package info not found for $productName $version") }
            return
        }

        // 3. Download the package archive from SFTP
        val tempPckFile = File.createTempFile(productName, ".pck", cacheDir)
        // Each progress value is a percentage, and each one updates both the shared state and the
        // notification.
        val downloadSuccess = sftpService.downloadApk(encryptedName, tempPckFile) { downloadProgress: Int ->
            _downloadState.update { it.copy(downloadProgress = downloadProgress) }
            updateNotification(productName, version, downloadProgress, "Downloading ($downloadProgress%)")
        }

        if (!downloadSuccess) {
            _downloadState.update { it.copy(error = "Download failed for $productName $version") }
            tempPckFile.delete()
            return
        }

        // 4. Unpack GCPF data (extract and decompress Zstd frames)
        updateNotification(productName, version, 99, "Unpacking...")
        val unpackedApkFile = unpackApk(tempPckFile, extractedApkFile)
        tempPckFile.delete()

        if (unpackedApkFile == null) {
            _downloadState.update { it.copy(error = "Unpacking failed for $productName") }
            return
        }

        // 5. Save mapping and install APK using the PackageInstaller API
        val packageInfo = packageManager.getPackageArchiveInfo(unpackedApkFile.path, 0)
        if (packageInfo != null) {
            productMappingRepository.saveMapping(productName, packageInfo.packageName, version)
        }

        updateNotification(productName, version, 100, "Installing...")
        installApk(unpackedApkFile)
    }

    /**
     * Reads a GCPF container: the four-byte tag, three little-endian ints (unused, block size,
     * unpacked file size), one little-endian compressed length per block, then the Zstd-compressed
     * blocks in order. Any short read, Zstd failure or other exception lands in the catch and
     * yields null.
     */
    private suspend fun unpackApk(pckFile: File, targetApkFile: File): File? = withContext(Dispatchers.IO) {
        try {
            FileInputStream(pckFile).use { fileStream ->
                val inputStream = DataInputStream(fileStream)

                // 1. Read magic number "GCPF"
                val magic = ByteArray(4)
                inputStream.readFully(magic)
                val magicStr = String(magic, Charsets.UTF_8)
                if (magicStr != "GCPF") {
                    Log.e("DownloadInstallService", "Invalid magic number: $magicStr")
                    return@withContext null
                }

                // 2. Read header items in little-endian; the first field is unused
                readIntLittleEndian(inputStream)
                val blockSize = readIntLittleEndian(inputStream)
                // A zero block size would make the block-count division throw, so it is rejected
                // here.
                if (blockSize == 0) return@withContext null

                val fileSize = readIntLittleEndian(inputStream)
                if (fileSize < 0) return@withContext null
                // An empty payload needs no blocks, so the target is written as an empty file.
                if (fileSize == 0) {
                    targetApkFile.writeBytes(byteArrayOf())
                    return@withContext targetApkFile
                }

                // Always one more than the integer quotient. For example, fileSize 250000 with
                // blockSize 100000 gives 3 blocks, and fileSize 200000 also gives 3, the last one
                // holding zero unpacked bytes.
                val blocksCount = fileSize / blockSize + 1

                // 3. Read compressed block size table
                val chunkSizes = IntArray(blocksCount)
                for (i in 0 until blocksCount) {
                    chunkSizes[i] = readIntLittleEndian(inputStream)
                }

                // 4. Read and unpack Zstd blocks
                val outputStream = ByteArrayOutputStream(fileSize)
                for (i in 0 until blocksCount) {
                    val chunkSize = chunkSizes[i]
                    val chunkBytes = ByteArray(chunkSize)
                    inputStream.readFully(chunkBytes)

                    // Every block but the last unpacks to blockSize, and the last gets the
                    // remainder, e.g. 250000 - 2 * 100000 = 50000 bytes.
                    val unpackedLen = if (i < blocksCount - 1) {
                        blockSize
                    } else {
                        fileSize - (blocksCount - 1) * blockSize
                    }

                    if (unpackedLen > 0) {
                        val decompressed = Zstd.decompress(chunkBytes, unpackedLen)
                        outputStream.write(decompressed)
                    } else if (chunkSize > 0) {
                        Zstd.decompress(chunkBytes, 0)
                    }
                }

                // 5. Write raw unpacked APK to a part file, then move it to the target, so that an
                // interrupted write never leaves a partial APK where step 1 would reuse it
                val partFile = File(targetApkFile.path + ".part")
                FileOutputStream(partFile).use { out -> out.write(outputStream.toByteArray()) }
                // A failed rename returns null, so the caller reports an unpacking error.
                if (!partFile.renameTo(targetApkFile)) return@withContext null
                targetApkFile
            }
        } catch (e: Exception) {
            Log.e("DownloadInstallService", "Error unpacking file ${pckFile.name}", e)
            null
        }
    }

    /**
     * Reads exactly four bytes, throwing EOFException if fewer remain. For example, the bytes 10
     * 27 00 00 decode to 10000.
     */
    private fun readIntLittleEndian(stream: DataInputStream): Int {
        val bytes = ByteArray(4)
        stream.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }

    /**
     * Streams the APK into a PackageInstaller session and commits it. The outcome arrives later as
     * a broadcast to InstallResultReceiver, not as a return value. Any exception abandons the
     * session and falls back to the system installer activity.
     */
    private fun installApk(apkFile: File) {
        var session: PackageInstaller.Session? = null
        try {
            val packageInstaller = packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Ask for installation without user action where supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S this asks the system to skip the confirmation prompt where it
                // allows that; otherwise the user is still asked.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }

            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)
            
            session.openWrite("package_session", 0, apkFile.length()).use { sessionOut ->
                FileInputStream(apkFile).use { inStream ->
                    inStream.copyTo(sessionOut)
                }
                // fsync flushes the written bytes to storage before the stream closes and the
                // session is committed.
                session.fsync(sessionOut)
            }

            // Create pending intent for installation result
            val intent = Intent(this, InstallResultReceiver::class.java)
            // The pending intent must be mutable on S and later because the installer adds status
            // extras to it. Using sessionId as the request code keeps each session's pending
            // intent distinct.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent = PendingIntent.getBroadcast(this, sessionId, intent, flags)

            session.commit(pendingIntent.intentSender)
            session.close()
            
            Log.d("DownloadInstallService", "Committed PackageInstaller session $sessionId for ${apkFile.name}")
        } catch (e: Exception) {
            Log.e("DownloadInstallService", "PackageInstaller session failed, using Intent fallback", e)
            session?.abandon()
            fallbackIntentInstall(apkFile)
        }
    }

    /**
     * The authority must match a FileProvider whose configured paths cover this file, or
     * getUriForFile throws.
     */
    private fun fallbackIntentInstall(apkFile: File) {
        val authority = "${packageName}.provider"
        val apkUri = FileProvider.getUriForFile(this, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because the activity is started from a service context, and the
            // read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun stopForegroundService() {
        releaseWakeLock()
        // STOP_FOREGROUND_REMOVE also removes the progress notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O, and low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "App Download & Install",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows progress of background app downloads and installations"
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(productName: String, version: String, progress: Int, statusText: String? = null): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags)

        // A given status text replaces the default downloading line.
        val title = statusText ?: "Downloading $productName ($version)"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SSC App Store")
            .setContentText(title)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(productName: String, version: String, progress: Int, statusText: String? = null) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification(productName, version, progress, statusText))
    }
}
