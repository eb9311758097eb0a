/*
 * Serializable holder for a string-to-string map under "products", which decodes as an empty map
 * when the field is absent.
 */
package com.dalvatro.sscappstore.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryManifest(
    val products: Map<String, String> = emptyMap()
)
