package com.dalvatro.sscappstore.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Manages mappings between backend product names and Android package names,
 * as well as installed versions, using SharedPreferences as a persistence layer.
 *
 * This class ensures that backend data can be correlated with the state of
 * packages installed on the device, and tracks versions.
 *
 * @param context The application context, required to access SharedPreferences.
 */
class ProductMappingRepository(context: Context) {
    /**
     * The "::" prefixes keep the three mappings in separate key spaces within this one file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("product_mappings", Context.MODE_PRIVATE)

    /**
     * Saves or updates a complete mapping between a backend product, an Android package, and a version.
     *
     * @param serverName The name of the product as defined in the backend.
     * @param packageName The Android package name it corresponds to.
     * @param version The version of the product.
     */
    fun saveMapping(serverName: String, packageName: String, version: String) {
        // All three keys go through one editor so they are written together; apply() saves
        // asynchronously, but reads in this process see the values at once. Remapping a product to
        // another package leaves the old package's entries in place.
        prefs.edit()
            .putString("server_to_package::$serverName", packageName)
            .putString("package_to_server::$packageName", serverName)
            .putString("version::$packageName", version)
            .apply()
    }

    /**
     * Retrieves the backend product name associated with a given Android package.
     *
     * @param packageName The package name of the installed app.
     * @return The corresponding server product name, or null if no mapping is found.
     */
    fun getServerName(packageName: String): String? {
        return prefs.getString("package_to_server::$packageName", null)
    }

    /**
     * Retrieves the version associated with a given Android package.
     *
     * @param packageName The package name of the installed app.
     * @return The version of the product, or null if not found.
     */
    fun getVersion(packageName: String): String? {
        return prefs.getString("version::$packageName", null)
    }
}
