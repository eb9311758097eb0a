/*
 * Gives each test its own writable repository: the sample is copied into a new temporary folder,
 * which SftpStubServer serves for the test's length, and both go away afterwards. waitUntil lets
 * tests poll for results that arrive through the main looper.
 */
package com.dalvatro.sscappstore

import android.os.Looper
import com.dalvatro.sscappstore.stubs.SftpStubServer
import java.io.File
import java.nio.file.Files
import org.apache.sshd.server.SshServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Serves a copy of the sample repository through the stub SFTP server; [repo] is its "installer/Repo". */
class TestRepo : ExternalResource() {
    private val root: File = Files.createTempDirectory("repo").toFile()
    val repo = File(root, "installer/Repo")
    private lateinit var server: SshServer

    override fun before() {
        SftpStubServer.SAMPLE_ROOT.toFile().copyRecursively(root)
        server = SftpStubServer.start(root.toPath())
    }

    /** Takes the server away, as when it can't be reached. */
    fun stop() = server.stop(true)

    override fun after() {
        stop()
        root.deleteRecursively()
    }
}

/** Runs the main looper until [condition] holds, while background work goes on. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Runs queued main-thread tasks, such as state updates posted by background work, before
        // each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException once 20 seconds pass without the condition holding.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
