/*
 * Closes the progress dialog after an unzip and reports how the restore ended, first asking how to
 * treat duplicate files if there are any. With no duplicates, a summary appears at once.
 * Otherwise, a dialog that cannot be cancelled offers Overwrite, Skip or Keep Both. Overwrite and
 * Keep Both call ZipHelper and delete the temporary duplicate folder on the IO dispatcher, then
 * switch to Main for the summary, while Skip acts at once on the click thread. Every path ends by
 * setting the notification to 100 percent.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.cyridor.app.util.ZipHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DuplicateFilesDialog(
    private val progressDialog: AlertDialog,
    private val unzipResult: ZipHelper.UnzipResult,
    private val fragment: CyriDorFragment,
    private val notificationManager: NotificationManager,
    private val restorePath: String,
    private val tempDuplicateDir: File,
    private val restoreDir: File
) {

    /**
     * Dismisses and shows dialogs, so it belongs on the main thread; the dialog it returns is the
     * choice dialog when duplicates exist, not the later summary.
     */
    suspend fun createDialog(): AlertDialog {
        progressDialog.dismiss()

        return if (unzipResult.duplicateFiles.isEmpty()) {
            fragment.updateNotification(notificationManager, "Restored ${unzipResult.newFiles.size} files", 100, false, false)
            AlertDialog.Builder(fragment.requireContext())
                .setTitle("Download Complete")
                .setMessage("${unzipResult.newFiles.size} new files restored\n\nSaved to:\n$restorePath")
                .setPositiveButton("OK", null)
                .show()
        } else {
            val message = "${unzipResult.newFiles.size} new files extracted\n" +
                    "${unzipResult.duplicateFiles.size} duplicate files found\n\n" +
                    "What would you like to do with duplicates?"

            // Cancelling is turned off, so the dialog cannot close without one of the three
            // actions, and each action deals with the temporary duplicate files.
            AlertDialog.Builder(fragment.requireContext())
                .setTitle("Duplicate Files Found")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Overwrite") { _, _ ->
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        // This runs in the view lifecycle scope, so the work is cancelled if the
                        // fragment's view is destroyed before it finishes.
                        ZipHelper.overwriteDuplicates(tempDuplicateDir, restoreDir, unzipResult.duplicateFiles)
                        // The temporary folder is deleted only after overwriteDuplicates, which
                        // was handed this folder, has returned.
                        tempDuplicateDir.deleteRecursively()
                        // The summary dialog and notification must be updated back on the main
                        // dispatcher.
                        withContext(Dispatchers.Main) {
                            showOverwriteResult()
                        }
                    }
                }
                .setNegativeButton("Skip") { _, _ ->
                    ZipHelper.skipDuplicates(tempDuplicateDir)
                    // The counts report every duplicate as skipped, e.g. 5 new and 2 duplicates
                    // shows 5 new, 0 overwritten, 2 skipped.
                    fragment.updateNotification(notificationManager, "Restored ${unzipResult.newFiles.size} files", 100, false, false)
                    AlertDialog.Builder(fragment.requireContext())
                        .setTitle("Download Complete")
                        .setMessage("${unzipResult.newFiles.size} new files\n0 overwritten\n${unzipResult.duplicateFiles.size} skipped\n\nSaved to:\n$restorePath")
                        .setPositiveButton("OK", null)
                        .show()
                }
                .setNeutralButton("Keep Both") { _, _ ->
                    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        // Same order as Overwrite: files are handled first, then the temporary
                        // folder is removed, then the result is shown on Main.
                        ZipHelper.keepBothDuplicates(tempDuplicateDir, restoreDir, unzipResult.duplicateFiles)
                        tempDuplicateDir.deleteRecursively()
                        withContext(Dispatchers.Main) {
                            showKeepBothResult()
                        }
                    }
                }
                .show()
        }
    }

    private fun showOverwriteResult() {
        // The total adds new and duplicate files, e.g. 5 new plus 2 duplicates reports 7 restored.
        fragment.updateNotification(notificationManager, "Restored ${unzipResult.newFiles.size + unzipResult.duplicateFiles.size} files", 100, false, false)
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("Download Complete")
            .setMessage("${unzipResult.newFiles.size + unzipResult.duplicateFiles.size} files restored\n\nSaved to:\n$restorePath")
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showKeepBothResult() {
        // Same total as the overwrite summary; the message's note about a -1 suffix describes what
        // keepBothDuplicates is expected to name the copies.
        fragment.updateNotification(notificationManager, "Restored ${unzipResult.newFiles.size + unzipResult.duplicateFiles.size} files", 100, false, false)
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("Download Complete")
            .setMessage("${unzipResult.newFiles.size + unzipResult.duplicateFiles.size} files restored\n(duplicates saved with -1 suffix)\n\nSaved to:\n$restorePath")
            .setPositiveButton("OK", null)
            .show()
    }
}
