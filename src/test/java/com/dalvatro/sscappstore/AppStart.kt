/*
 * Steps through the items list in bar order, clicking each label and saving the drawn window as a
 * PNG named after the route. Native graphics mode makes Robolectric really render the views, so
 * the bitmap holds the screen.
 */
package com.dalvatro.sscappstore

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvatro.sscappstore.stubs.SftpStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its user meets it: the stub SFTP server on the sample repository, then
 * MainActivity on Robolectric, the Android host here. It visits each tab and, as there is no screen,
 * writes a picture of each to target/screens/. Run it with the README's start command.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Serves stubs/repo in place, not a copy as TestRepo does.
        val server = SftpStubServer.start()
        try {
            items.forEach { screen ->
                compose.onNodeWithText(screen.label).performClick()
                if (screen == Screen.AppList) {
                    // The App Store tab loads over SFTP in the background, so the capture waits up
                    // to 20 seconds for its first product.
                    compose.waitUntil(20_000) { compose.onAllNodesWithText("Field Notes").fetchSemanticsNodes().isNotEmpty() }
                }
                compose.waitForIdle()
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Relative to the working directory; absoluteFile makes the printed path complete.
                val file = File("target/screens/${screen.route}.png").absoluteFile
                // Creates target/screens on the first run; when it already exists mkdirs just
                // returns false.
                file.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("${screen.label} tab: $file")
            }
        } finally {
            server.stop(true)
        }
    }
}
