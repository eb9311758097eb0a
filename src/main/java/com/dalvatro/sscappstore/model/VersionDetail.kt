/*
 * Holds a version string and key string with data-class value equality; not marked serializable.
 */
package com.dalvatro.sscappstore.model

data class VersionDetail(
    val version: String,
    val key: String
)
