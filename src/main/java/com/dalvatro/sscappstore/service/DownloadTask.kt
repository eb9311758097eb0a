package com.dalvatro.sscappstore.service

/**
 * 下载任务数据类
 */
data class DownloadTask(
    val productName: String,
    val version: String
)
