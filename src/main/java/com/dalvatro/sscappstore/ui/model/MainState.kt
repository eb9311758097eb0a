/*
 * The Installed tab's state: installed products, the server products they are matched with by
 * name, a loading flag and error text.
 */
package com.dalvatro.sscappstore.ui.model

import com.dalvatro.sscappstore.model.Product
import com.dalvatro.sscappstore.model.ProductInfo

data class MainState(
    val isLoading: Boolean = false,
    val serverProducts: List<ProductInfo> = emptyList(),
    val installedProducts: List<Product> = emptyList(),
    val error: String? = null
)
