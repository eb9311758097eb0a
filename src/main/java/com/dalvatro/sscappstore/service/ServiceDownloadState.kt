/*
 * Immutable snapshot of the download service's current item, progress, error and queue size.
 */
package com.dalvatro.sscappstore.service

data class ServiceDownloadState(
    val isDownloading: Boolean = false,
    val downloadingProductName: String? = null,
    val downloadingVersion: String? = null,
    val downloadProgress: Int = 0,
    val error: String? = null,
    val queueSize: Int = 0
)
