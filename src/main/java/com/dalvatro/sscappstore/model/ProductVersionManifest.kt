/*
 * Serializable manifest holding a string-to-string map; an absent files field decodes as empty.
 */
package com.dalvatro.sscappstore.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductVersionManifest(
	val files: Map<String, String> = emptyMap()
)
