// Stand-in for the company SFTP repository, which can't be had here: Apache MINA SSHD serving a
// repository folder on 127.0.0.1:4442 with the user and password that SftpService logs in with, so
// that "/installer/Repo/..." is the folder's "installer/Repo/...". stubs/hosts sends "sftp.example" here.
package com.dalvatro.sscappstore.stubs

import java.nio.file.Path
import java.nio.file.Paths
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

object SftpStubServer {
    /** The sample repository, relative to the project's folder. */
    val SAMPLE_ROOT: Path = Paths.get("stubs/repo")

    fun start(root: Path = SAMPLE_ROOT): SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 4442
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, password, _ ->
            user == "repo_user" && password == "<SFTP_PASSWORD>"
        }
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(root.toAbsolutePath())
        start()
    }
}
