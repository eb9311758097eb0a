package com.dalvatro.sscappstore.model

/**
 * A product installed from the store: its server name and the version that was installed.
 */
data class Product(
    val serverName: String,
    val version: String
)
