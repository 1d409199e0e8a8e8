/*
 * Reports a restore that kept duplicates as copies: there is no file work and no dispatcher
 * switch, so it must be called on the main thread.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.util.ZipHelper

fun CyriDorFragment.restoreKeptCopies(
    notificationManager: NotificationManager,
    unzipResult: ZipHelper.UnzipResult,
    restorePath: String
) {
    // 3 new files and 2 duplicates give "Restored 5 files".
    updateNotification(notificationManager, "Restored ${unzipResult.newFiles.size + unzipResult.duplicateFiles.size} files", 100, false, false)
    AlertDialog.Builder(requireContext())
        .setTitle("Download Complete")
        .setMessage("${unzipResult.newFiles.size} new files\n${unzipResult.duplicateFiles.size} kept as copies\n0 skipped\n\nSaved to:\n$restorePath")
        .setPositiveButton("OK", null)
        .show()
}
