/*
 * Draws the App Store tab from AppListViewModel's state and passes the user's actions to it. On
 * first composition it initialises the view model, then either asks for storage permission or
 * loads the product list at once; the permission result chooses between loading and an error. The
 * list pairs each server product with the installed products by name to mark the installed
 * version. Each Install button hands the product name and version to the view model, whose state
 * then drives the download progress shown above the list.
 */
package com.dalvatro.sscappstore.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The "App Store" tab: the repository's Android products, each version with an install button.
 */
@Composable
fun AppListScreen(viewModel: AppListViewModel = viewModel()) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    // Registered during composition so it survives recomposition; its callback runs after the
    // system dialog, and a refusal becomes the error text from onPermissionDenied instead of a
    // load.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.fetchProducts(context) else viewModel.onPermissionDenied()
    }
    // Keyed on Unit, so it runs when the screen enters composition and not on each recomposition;
    // init always comes before any fetch.
    LaunchedEffect(Unit) {
        viewModel.init(context)
        // Downloads are written to external storage, which needs this permission below API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            viewModel.fetchProducts(context)
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        if (state.isLoading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isDownloading) {
            Text("Downloading ${state.downloadingProductName} ${state.downloadingVersion}: ${state.downloadProgress}%")
            // downloadProgress is a percentage while the indicator takes 0 to 1, so 45 becomes
            // 0.45.
            LinearProgressIndicator(progress = { state.downloadProgress / 100f }, modifier = Modifier.fillMaxWidth())
        }
        LazyColumn {
            items(state.products) { product ->
                val installedVersion = state.installedProducts.firstOrNull { it.serverName == product.name }?.version
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(product.name, style = MaterialTheme.typography.titleMedium)
                        Text(product.description)
                        product.versions.forEach { version ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // With 1.0 installed the row reads "1.0 Stable (installed)"; other
                                // versions get no suffix.
                                val installed = if (version.version == installedVersion) " (installed)" else ""
                                Text("${version.version} ${version.key}$installed", Modifier.weight(1f))
                                Button(onClick = { viewModel.downloadAndInstallApk(context, product.name, version.version) }) {
                                    Text("Install")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
