/*
 * Checks SftpService against the copied repository: the product list it builds from the manifests,
 * an empty list when the key manifest is missing, and the progress it reports while downloading.
 */
package com.dalvatro.sscappstore.sftp

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvatro.sscappstore.TestRepo
import com.dalvatro.sscappstore.model.ProductInfo
import com.dalvatro.sscappstore.model.VersionDetail
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SftpServiceTest {
    @get:Rule val repo = TestRepo()

    /**
     * Missing descriptions become "No description available.", and a version key of one space is
     * kept as it is.
     */
    @Test
    fun joinsTheManifestsIntoTheAndroidProducts() = runBlocking {
        // "Desktop Suite" isn't in an Android category and "Old Gadget" has no versions.
        assertEquals(
            listOf(
                ProductInfo("Field Notes", "Notes and photos from site visits.", listOf(VersionDetail("1.0", "Stable"), VersionDetail("1.1-beta", "Preview"))),
                ProductInfo("Shift Planner", "No description available.", listOf(VersionDetail("2.0", "Stable"), VersionDetail("2.1", " "))),
                ProductInfo("Scan Kiosk", "Barcode scanning for the warehouse kiosk.", listOf(VersionDetail("0.9", "Beta")))
            ),
            SftpService().getAndroidProducts()
        )
    }

    @Test
    fun aMissingManifestGivesNoProducts() = runBlocking {
        // Without keys_manifest.json the call returns an empty list rather than throwing.
        File(repo.repo, "keys_manifest.json").delete()
        assertEquals(emptyList<ProductInfo>(), SftpService().getAndroidProducts())
    }

    @Test
    fun downloadProgressRisesTo100() = runBlocking {
        File(repo.repo, "Files/large.pck").writeBytes(ByteArray(300_000) { it.toByte() })
        val target = File.createTempFile("large", ".pck")
        val progress = mutableListOf<Int>()
        assertTrue(SftpService().downloadApk("large.pck", target) { progress += it })
        assertEquals(300_000L, target.length())
        // Reports never go down and the first is at most 11, so progress arrives in steps across
        // the 300,000 bytes; the last is 100.
        assertEquals(progress.sorted(), progress)
        assertTrue("first chunk: ${progress.first()}", progress.first() <= 11)
        assertEquals(100, progress.last())
    }
}
