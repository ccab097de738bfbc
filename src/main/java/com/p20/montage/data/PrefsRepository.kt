/*
 * Reads and writes the export defaults as two string entries in the context's preferences
 * DataStore, converting them to and from AppDefaults.
 */
package com.p20.montage.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.p20.montage.core.render.ExportQuality
import kotlinx.coroutines.flow.first

/**
 * Persists the user's default export format and quality preferences in DataStore.
 */
class PrefsRepository(private val context: Context) {

    suspend fun load(): AppDefaults {
        val p = context.dataStore.data.first()
        return AppDefaults(
            pngExport = p[Keys.PNG] == "png",
            exportQuality = runCatching {
                // A missing or unrecognised stored name falls back to ORIGINAL instead of failing
                // in valueOf.
                ExportQuality.valueOf(p[Keys.QUALITY] ?: ExportQuality.ORIGINAL.name)
            }.getOrDefault(ExportQuality.ORIGINAL)
        )
    }

    suspend fun save(d: AppDefaults) {
        // The format is stored as png or jpg; load treats anything but png, including absence, as
        // false.
        context.dataStore.edit { p ->
            p[Keys.PNG] = if (d.pngExport) "png" else "jpg"
            p[Keys.QUALITY] = d.exportQuality.name
        }
    }

    private object Keys {
        val PNG = stringPreferencesKey("def_png")
        val QUALITY = stringPreferencesKey("def_quality")
    }
}
