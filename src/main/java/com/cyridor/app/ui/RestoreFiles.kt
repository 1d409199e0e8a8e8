/*
 * Completes a restore in overwrite mode: the duplicates staged in the temporary directory are
 * applied over the restore directory, the staging directory is removed, and the user sees the
 * totals.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.ZipHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CyriDorFragment.restoreFiles(
    tempDuplicateDir: File,
    restoreDir: File,
    unzipResult: ZipHelper.UnzipResult,
    notificationManager: NotificationManager,
    restorePath: String
) {
    ZipHelper.overwriteDuplicates(tempDuplicateDir, restoreDir, unzipResult.duplicateFiles)
    // Deleted only after the overwrite, which still needs the staged files.
    tempDuplicateDir.deleteRecursively()
    
    // The dialog and notification updates run on the main dispatcher.
    withContext(Dispatchers.Main) {
        updateNotification(notificationManager, "Restored ${unzipResult.newFiles.size + unzipResult.duplicateFiles.size} files", 100, false, false)
        AlertDialog.Builder(requireContext())
            .setTitle("Download Complete")
            .setMessage("${unzipResult.newFiles.size} new files\n${unzipResult.duplicateFiles.size} overwritten\n0 skipped\n\nSaved to:\n$restorePath")
            .setPositiveButton("OK", null)
            .show()
    }
}
