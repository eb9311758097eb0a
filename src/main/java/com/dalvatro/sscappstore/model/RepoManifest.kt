/*
 * Serializable manifest mapping each product string to a string list, empty when absent.
 */
package com.dalvatro.sscappstore.model

import kotlinx.serialization.Serializable

@Serializable
data class RepoManifest(
	val products: Map<String, List<String>> = emptyMap()
)
