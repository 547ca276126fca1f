package com.dorderex.noos.auth.android.account

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the noos settings from the application's <meta-data> in the manifest.
 */
class MetadataProvider(private val context: Context) {

    /**
     * The value of the meta-data entry [key] as a string; a missing entry is a setup error.
     */
    fun get(key: String): String {
        val info = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString()
            ?: throw IllegalStateException("meta-data $key missing in the manifest")
    }
}
