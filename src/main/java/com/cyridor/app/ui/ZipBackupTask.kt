package com.cyridor.app.ui

import android.net.Uri
import com.cyridor.app.util.ZipHelper

/**
 * Task for creating a ZIP backup file.
 */
internal class ZipBackupTask(
    private val fragment: GalleryFragment,
    private val selectedFiles: List<Pair<Uri, Long>>
) {

    /**
     * Create a ZIP backup of the selected files.
     * @return the ZipResult produced by ZipHelper
     */
    suspend fun run(): ZipHelper.ZipResult {
        // requireContext throws if the fragment is detached, so the ZIP is never started without a
        // context.
        val context = fragment.requireContext()
        
        // Create ZIP archive using the ZipHelper object
        return ZipHelper.createBackupZip(
            context,
            selectedFiles
        ) { progress ->
            // Post progress to the UI thread
            fragment.uploadProgressBar?.post {
                // Views are read again inside the posted block because they may be cleared by the
                // time it runs. Null views are skipped.
                fragment.uploadProgressBar?.progress = progress
                fragment.uploadPercentText?.text = "$progress%"
            }
        }
    }
}
