/*
 * Plain data class, not marked serializable, that groups a name and description with an ordered
 * list of VersionDetail entries.
 */
package com.dalvatro.sscappstore.model

data class ProductInfo(
    val name: String,
    val description: String,
    val versions: List<VersionDetail>
)
