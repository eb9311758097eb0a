/*
 * Reads a remote SFTP repository. Manifest JSON files describe which products exist, their
 * categories, descriptions, versions and per-version keys, and APK files are fetched from a
 * separate directory. Every public method runs on the IO dispatcher, opens its own session and
 * channel through setupSftpChannel, and closes both in a finally block, so no connection is shared
 * between calls. Manifest text is read into memory by downloadAndParseJson and decoded with a
 * lenient Json instance. Failures are logged and become empty, null or false results instead of
 * exceptions. A typical flow is getAndroidProducts, then getEncryptedApkName for a chosen version,
 * then downloadApk with the returned name.
 */
package com.dalvatro.sscappstore.sftp

import android.util.Log
import com.dalvatro.sscappstore.model.CategoryManifest
import com.dalvatro.sscappstore.model.DescriptionManifest
import com.dalvatro.sscappstore.model.KeysManifest
import com.dalvatro.sscappstore.model.ProductInfo
import com.dalvatro.sscappstore.model.ProductVersionManifest
import com.dalvatro.sscappstore.model.RepoManifest
import com.dalvatro.sscappstore.model.VersionDetail
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpProgressMonitor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class SftpService {

    private val SFTP_HOST = "sftp.example"
    private val SFTP_PORT = 4442
    private val SFTP_USER = "repo_user"
    private val SFTP_PASS = "<SFTP_PASSWORD>"
    /**
     * All remote paths are built under this directory: product manifests at its root, per-version
     * manifests in Manifests, and APK payloads in Files.
     */
    private val SFTP_BASE_DIR = "/installer/Repo"
    /**
     * ignoreUnknownKeys lets manifests carry fields the model classes do not declare without
     * failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fetches the products whose category mentions "Android", together with their versions.
     */
    suspend fun getAndroidProducts(): List<ProductInfo> = withContext(Dispatchers.IO) {
        // A null channel means connecting failed and nothing was opened, so returning before the
        // try also skips the finally cleanup.
        val channel = setupSftpChannel() ?: return@withContext emptyList()
        try {
            val categoryManifest = downloadAndParseJson(channel, "$SFTP_BASE_DIR/categories_manifest.json") {
                json.decodeFromString<CategoryManifest>(it)
            }
            val repoManifest = downloadAndParseJson(channel, "$SFTP_BASE_DIR/repo_manifest.json") {
                json.decodeFromString<RepoManifest>(it)
            }
            val descManifest = downloadAndParseJson(channel, "$SFTP_BASE_DIR/desc_manifest.json") {
                json.decodeFromString<DescriptionManifest>(it)
            }

            val keysManifest = downloadAndParseJson(channel, "$SFTP_BASE_DIR/keys_manifest.json") {
                json.decodeFromString<KeysManifest>(it)
            }

            // All four manifests are required, so one missing or malformed file yields an empty
            // list rather than partial product data.
            if (categoryManifest == null || repoManifest == null || descManifest == null || keysManifest == null) {
                Log.e("SftpService", "One or more manifests failed to download or parse.")
                return@withContext emptyList()
            }

            // 1. Filter products: keep those whose category contains "Android".
            val androidProducts = categoryManifest.products.filterValues {
                // The match can fall anywhere in the category text, so both "android tools" and
                // "Games/Android" pass.
                it.contains("Android", ignoreCase = true)
            }

            // 2. Map over the filtered names to build ProductInfo objects.
            return@withContext androidProducts.keys.mapNotNull { productName ->
                // Check if this product exists in repoManifest to get its versions.
                val versionsList = repoManifest.products[productName]

                // Get the description from the description manifest, but default to a fallback string.
                val productDescription = descManifest.products[productName]
                    ?.takeIf { it.isNotBlank() }
                    ?: "No description available."

                // A product is only valid if it has a non-empty version list in the repo manifest.
                if (versionsList.isNullOrEmpty()) {
                    // Returning null here makes mapNotNull drop the product entirely, for example
                    // a product tagged Android but absent from repo_manifest.
                    null
                } else {
                    // 3. Create the list of VersionDetail objects.
                    val versionDetailsList = versionsList.map { versionString ->

                        // Construct the key used in the keys manifest: "<product> <version>".
                        val keyForLookup = "$productName $versionString"

                        // Look up the description in the keys manifest.
                        // If none is found or it is blank, fall back to a single space.
                        val versionKey = keysManifest.keys[keyForLookup]
                            ?.takeIf { it.isNotBlank() }
                            ?:  " "

                        // Create the VersionDetail object for this specific version.
                        VersionDetail(
                            version = versionString,
                            key = versionKey
                        )
                    }

                    // 4. Create and return the final ProductInfo object with a list of VersionDetails.
                    ProductInfo(
                        name = productName,
                        description = productDescription,
                        versions = versionDetailsList
                    )
                }
            }

        } catch (e: Exception) {
            // Catches errors from the filtering and mapping steps, because the manifest downloads
            // above already report their failures as null.
            Log.e("SftpService", "Error during manifest processing", e)
            return@withContext emptyList()
        } finally {
            // Runs on every return path once the channel exists, including the early empty-list
            // return, closing the channel and then its session.
            channel.exit()
            channel.session.disconnect()
        }
    }

    /**
     * Gets the encrypted .apk filename for a given product and version.
     */
    suspend fun getEncryptedApkName(productName: String, version: String): String? = withContext(Dispatchers.IO) {
        val channel = setupSftpChannel() ?: return@withContext null
        // For example, product "Viewer" at version "1.2" reads Manifests/Viewer.1.2.json.
        val manifestName = "$productName.$version.json"
        val remotePath = "$SFTP_BASE_DIR/Manifests/$manifestName"

        try {
            // A download or parse failure arrives as null, and the safe-call chain below then
            // returns null.
            val manifest = downloadAndParseJson(channel, remotePath) {
                json.decodeFromString<ProductVersionManifest>(it)
            }
            // Find the .apk file in the files map and return its filename (the value).
            return@withContext manifest?.files?.entries
                ?.firstOrNull { it.key.endsWith(".apk", ignoreCase = true) }
                ?.value
        } catch (e: Exception) {
            Log.e("SftpService", "Error getting encrypted APK name for $productName $version", e)
            return@withContext null
        } finally {
            channel.exit()
            channel.session.disconnect()
        }
    }

    /**
     * Downloads an APK file from the remote SFTP server.
     */
    suspend fun downloadApk(encryptedApkName: String, destinationFile: File, onProgress: (progress: Int) -> Unit): Boolean = withContext(Dispatchers.IO) {
        val channel = setupSftpChannel() ?: return@withContext false
        // The name is appended unchanged to the Files directory, as returned by
        // getEncryptedApkName.
        val remotePath = "$SFTP_BASE_DIR/Files/$encryptedApkName"
        var success = false

        try {
            // use closes the stream before success is set, so the file is fully flushed when true
            // is returned.
            FileOutputStream(destinationFile).use { fos ->
                channel.get(remotePath, fos, object : SftpProgressMonitor {
                    // Holds the total size that JSch reports in init, which serves as the
                    // denominator for percentages.
                    var max: Long = 0

                    override fun init(op: Int, src: String?, dest: String?, max: Long) {
                        this.max = max
                    }

                    // Percent is derived from the file's current length, so with 1,000 of 4,000
                    // bytes written it reports 1000 * 100 / 4000 = 25. Returning true lets the
                    // transfer continue.
                    override fun count(count: Long): Boolean {
                        // JSch has already written this chunk, so the file's length includes it.
                        val progress = (destinationFile.length() * 100 / max).toInt()
                        onProgress(progress)
                        return true
                    }

                    override fun end() {}
                })
            }
            success = true
        } catch (e: Exception) {
            Log.e("SftpService", "Error downloading file: $remotePath", e)
            // A failed transfer removes the partial file so a truncated APK is not left at the
            // destination.
            if (destinationFile.exists()) {
                destinationFile.delete()
            }
        } finally {
            channel.exit()
            channel.session.disconnect()
        }

        // success is still false if any exception was caught above.
        return@withContext success
    }

    /**
     * Reads the whole remote file into memory as UTF-8 text and hands it to parser. Any download
     * or parse exception is logged and returned as null. It uses the caller's already connected
     * channel and leaves closing it to the caller.
     */
    private suspend fun <T> downloadAndParseJson(
        channel: ChannelSftp,
        remotePath: String,
        parser: (String) -> T
    ): T? {
        try {
            val outputStream = ByteArrayOutputStream()
            channel.get(remotePath, outputStream)
            val jsonString = outputStream.toString("UTF-8")
            return parser(jsonString)
        } catch (e: Exception) {
            Log.e("SftpService", "Failed to download or parse $remotePath", e)
            return null
        }
    }

    /**
     * Connects a password-authenticated session and opens an SFTP channel on it. The caller owns
     * both and must call exit on the channel and disconnect its session.
     */
    private fun setupSftpChannel(): ChannelSftp? {
        var session: Session? = null
        return try {
            val jsch = JSch()
            session = jsch.getSession(SFTP_USER, SFTP_HOST, SFTP_PORT)
            session.setPassword(SFTP_PASS)
            session.setConfig("StrictHostKeyChecking", "no")
            session.connect()
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect()
            channel
        } catch (e: Exception) {
            Log.e("SftpService", "Error setting up SFTP channel", e)
            // Disconnects a session that may have connected before opening the channel failed, so
            // a failed setup leaves no session open.
            session?.disconnect()
            null
        }
    }
}
