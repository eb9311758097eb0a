/*
 * Serializable string-to-string map under "keys", which falls back to an empty map when the input
 * omits it.
 */
package com.dalvatro.sscappstore.model

import kotlinx.serialization.Serializable

@Serializable
data class KeysManifest(
    val keys: Map<String, String> = emptyMap()
)
