/*
 * Receives the result broadcast from a PackageInstaller session and acts on its status. Success
 * and any failure status are only logged, with the package name and the system message. When the
 * system needs the user's consent, the receiver opens the confirmation screen it was given.
 */
package com.dalvatro.sscappstore.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * 用于接收 PackageInstaller 安装结果的 BroadcastReceiver
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as -1, which matches no case and is logged as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.d("InstallResultReceiver", "Package $packageName installed successfully.")
            }
            // The confirmation intent comes inside the broadcast; starting it shows the system
            // install dialog, and the final result arrives in a later broadcast.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // 需要用户授权，系统会弹出安装确认界面
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the typed overload is used; older versions need the deprecated
                    // untyped call.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                
                confirmIntent?.let {
                    // A receiver context is not an Activity, so starting an activity from it needs
                    // the new-task flag.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(it)
                }
            }
            else -> {
                // 安装失败，记录详细错误信息
                Log.e("InstallResultReceiver", "Installation failed for $packageName: status=$status, message=$message")
            }
        }
    }
}
