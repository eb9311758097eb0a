/*
 * Same shape as the category manifest: a serializable "products" string map, left empty when the
 * field is missing.
 */
package com.dalvatro.sscappstore.model

import kotlinx.serialization.Serializable

@Serializable
data class DescriptionManifest(
    val products: Map<String, String> = emptyMap()
)
