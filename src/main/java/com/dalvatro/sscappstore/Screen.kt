/*
 * Defines the fixed set of navigation destinations, each pairing a route string with a visible
 * label and an icon drawn from a drawable resource.
 */
package com.dalvatro.sscappstore

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * The icon is held as a composable lambda because painterResource can only be called during
 * composition, not when these objects are created.
 */
sealed class Screen(val route: String, val label: String, val icon: @Composable () -> Unit) {
    object Main : Screen("main", "Installed", { Icon(painter = painterResource(id = R.drawable.ic_home), contentDescription = "Installed") })
    object AppList : Screen("appList", "App Store", { Icon(painter = painterResource(id = R.drawable.ic_store), contentDescription = "App Store") })
    object Settings : Screen("settings", "Settings", { Icon(painter = painterResource(id = R.drawable.ic_settings), contentDescription = "Settings") })
}
