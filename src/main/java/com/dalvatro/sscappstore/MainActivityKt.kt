package com.dalvatro.sscappstore

// Define a list of navigation items
val items = listOf(
    Screen.Main,
    Screen.AppList,
    Screen.Settings
)
