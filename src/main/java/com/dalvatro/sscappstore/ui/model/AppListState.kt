/*
 * The App Store tab's state: its lists, a loading flag and error text, and, while isDownloading,
 * the product, version and progress as a percentage from 0 to 100.
 */
package com.dalvatro.sscappstore.ui.model

import com.dalvatro.sscappstore.model.Product
import com.dalvatro.sscappstore.model.ProductInfo

data class AppListState(
    val isLoading: Boolean = false,
    val products: List<ProductInfo> = emptyList(),
    val installedProducts: List<Product> = emptyList(),
    val error: String? = null,
    val isDownloading: Boolean = false,
    val downloadingProductName: String? = null,
    val downloadingVersion: String? = null,
    val downloadProgress: Int = 0
)
