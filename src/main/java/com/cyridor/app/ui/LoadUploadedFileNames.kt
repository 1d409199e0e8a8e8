/*
 * Gathers the file names from each stored backup record's JSON array into one set, so duplicates
 * collapse.
 */
package com.cyridor.app.ui

import com.cyridor.app.data.db.AppDatabase
import org.json.JSONArray

internal suspend fun loadUploadedFileNames(fragment: GalleryFragment): Set<String> {
    val context = fragment.requireContext()
    val db = AppDatabase.getInstance(context)
    val backups = db.backupDao().getAll()
    val uploadedFileNames = mutableSetOf<String>()
    for (backup in backups) {
        // A record that fails to parse is skipped, and names added before the failure stay in the
        // set.
        try {
            val arr = JSONArray(backup.files)
            for (i in 0 until arr.length()) {
                uploadedFileNames.add(arr.getString(i))
            }
        } catch (e: Exception) {}
    }
    return uploadedFileNames
}
