/*
 * Holds the number of cached download files and their combined size in bytes.
 */
package com.dalvatro.sscappstore.ui

data class CacheInfo(val fileCount: Int = 0, val totalSize: Long = 0)
