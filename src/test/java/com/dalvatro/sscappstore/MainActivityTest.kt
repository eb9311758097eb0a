/*
 * Checks the bottom bar on a launched MainActivity: the app opens on the Installed tab, and each
 * label selects its tab and shows that screen. An installed product known to the store then
 * appears with its versions.
 */
package com.dalvatro.sscappstore

import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvatro.sscappstore.data.ProductMappingRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The lower order is the outer rule, so the repository server is up before the activity starts
     * loading and is stopped after the activity closes.
     */
    @get:Rule(order = 0) val repo = TestRepo()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnInstalledAndEachTabShowsItsScreen() {
        compose.onNodeWithText("Installed").assertIsSelected()
        compose.onNodeWithText("Installed apps").assertIsDisplayed()

        compose.onNodeWithText("App Store").performClick()
        compose.onNodeWithText("App Store").assertIsSelected()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Field Notes").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Show beta versions").assertIsDisplayed()
    }

    @Test
    fun theInstalledTabShowsAnInstalledProductWithItsVersions() {
        // Records the package as coming from Field Notes 1.0 and makes the package manager report
        // it installed.
        ProductMappingRepository(compose.activity).saveMapping("Field Notes", "com.example.fieldnotes", "1.0")
        shadowOf(compose.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.fieldnotes" })
        // Leaving and returning recomposes the Installed screen, whose load now sees the mapping
        // and package added after its first load.
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Installed").performClick()

        compose.waitUntil(20_000) { compose.onAllNodesWithText("Server versions: 1.0").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Field Notes").assertIsDisplayed()
        compose.onNodeWithText("Installed version: 1.0").assertIsDisplayed()
    }
}
