/*
 * Shows the settings tab: a switch bound to the stored show-beta preference, and the download
 * cache's file count and size with a button that clears it. Both values arrive as flows from
 * SettingsViewModel, so a change made through it redraws the screen.
 */
package com.dalvatro.sscappstore.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun SettingsScreen(viewModel: SettingsViewModel = viewModel(factory = SettingsViewModelFactory(LocalContext.current.applicationContext))) {
    val showBeta by viewModel.showBetaVersions.collectAsState()
    val cacheInfo by viewModel.cacheInfo.collectAsState()
    // The cache figures are read once on entering the screen; clearing the cache updates them as
    // well.
    LaunchedEffect(Unit) { viewModel.updateCacheInfo() }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show beta versions", Modifier.weight(1f))
            Switch(checked = showBeta, onCheckedChange = viewModel::setShowBetaVersions)
        }
        Text("Cache: ${cacheInfo.fileCount} files, ${cacheInfo.totalSize} bytes")
        Button(onClick = viewModel::clearCache) { Text("Clear cache") }
    }
}
