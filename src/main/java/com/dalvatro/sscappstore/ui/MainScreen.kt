/*
 * Draws the Installed tab. MainViewModel loads both the products recorded as installed from the
 * store and the server's product list, and each installed product's card shows its installed
 * version beside the versions the server offers. The view model's factory is given the application
 * context. The load runs each time the screen enters composition, so returning to the tab reloads
 * it.
 */
package com.dalvatro.sscappstore.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The "Installed" tab: each product installed from the store, with the versions the server offers.
 */
@Composable
fun MainScreen(viewModel: MainViewModel = viewModel(factory = MainViewModelFactory(LocalContext.current.applicationContext))) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.fetchProducts() }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Installed apps", style = MaterialTheme.typography.headlineSmall)
        if (state.isLoading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            items(state.installedProducts) { product ->
                val serverVersions = state.serverProducts.firstOrNull { it.name == product.serverName }?.versions.orEmpty()
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(product.serverName, style = MaterialTheme.typography.titleMedium)
                        Text("Installed version: ${product.version}")
                        Text("Server versions: ${serverVersions.joinToString { it.version }}")
                    }
                }
            }
        }
    }
}
