/*
 * Runs a simulated download of one backup entry and shows its progress in the given dialog's
 * views. When it finishes, it replaces that dialog with a summary of the file count and the
 * restore location. Progress and status callbacks post their updates to the views, and the dialog
 * swap runs on the main dispatcher. If the coroutine is cancelled, the dialog is dismissed and a
 * toast is shown instead.
 */
package com.cyridor.app.ui

import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.data.AppDefaults
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.util.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DemoDownloadJob(
    private val entry: BackupEntry,
    private val progressBar: ProgressBar,
    private val percentText: TextView,
    private val statusText: TextView,
    private val progressDialog: AlertDialog,
    private val fragment: CyriDorFragment,
) {
    suspend fun run() {
        try {
            val fileCount = DemoHelper.simulateDownload(entry, { percent ->
                progressBar.post {
                    progressBar.progress = percent
                    percentText.text = "$percent%"
                }
            }, { status ->
                statusText.post { statusText.text = status }
            })
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                // requireContext throws if the fragment is no longer attached at this point.
                val restorePath = AppDefaults.getRestoreLocationPath(fragment.requireContext())
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle("Download Complete (Demo)")
                    .setMessage("$fileCount files restored (simulated)\n\nWould save to:\n$restorePath")
                    .setPositiveButton("OK", null)
                    .show()
            }
        } catch (e: CancellationException) {
            // Cleanup must still run on the main thread even though the job was cancelled
            withContext(Dispatchers.Main + NonCancellable) {
                progressDialog.dismiss()
                AppToast.show(fragment.requireContext(), "Download cancelled")
            }
        }
    }
}
