/*
 * Builds the whole UI: a Scaffold whose bottom bar comes from the top-level items list and whose
 * body is a NavHost with one destination per tab, starting on the Installed screen. The current
 * back stack entry, observed as state, picks the selected bar item by comparing routes, and each
 * tap navigates to that item's route. A route must appear both in items and among the composables
 * below for its tab to be reachable and shown as selected.
 */
package com.dalvatro.sscappstore

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dalvatro.sscappstore.ui.AppListScreen
import com.dalvatro.sscappstore.ui.MainScreen
import com.dalvatro.sscappstore.ui.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                // Read as state, so the bar recomposes and moves its selection whenever navigation
                // changes the destination.
                val backStackEntry by navController.currentBackStackEntryAsState()
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            items.forEach { screen ->
                                NavigationBarItem(
                                    selected = backStackEntry?.destination?.route == screen.route,
                                    onClick = {
                                        navController.navigate(screen.route) {
                                            // Pops back to the start destination and saves the
                                            // popped tabs' state, so the stack holds at most the
                                            // start plus one tab. Going Installed, App Store,
                                            // Settings leaves Installed, Settings, and Back
                                            // returns to Installed. launchSingleTop keeps a second
                                            // tap from stacking another copy, and restoreState
                                            // brings back what was saved when that tab was last
                                            // left.
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    icon = screen.icon,
                                    label = { Text(screen.label) }
                                )
                            }
                        }
                    }
                ) { innerPadding ->
                    NavHost(navController, startDestination = Screen.Main.route, Modifier.padding(innerPadding)) {
                        composable(Screen.Main.route) { MainScreen() }
                        composable(Screen.AppList.route) { AppListScreen() }
                        composable(Screen.Settings.route) { SettingsScreen() }
                    }
                }
            }
        }
    }
}

// Define a list of navigation items
val items = listOf(
    Screen.Main,
    Screen.AppList,
    Screen.Settings
)
