/*
 * Runs a backup decryption through CryptoHelper.decryptFile, writing into the fragment's cache
 * directory, and mirrors each progress callback onto a progress bar and a percentage label.
 */
package com.cyridor.app.ui

import android.widget.ProgressBar
import android.widget.TextView
import com.cyridor.app.util.CryptoHelper
import java.io.File

class DecryptBackupCoroutine(
    private val encryptedFile: File,
    private val secretHash: String,
    private val fragment: CyriDorFragment,
    private val progressBar: ProgressBar,
    private val percentText: TextView
) {

    /**
     * The fragment must be able to supply a context when this starts, and the result is whatever
     * decryptFile returns.
     */
    suspend fun run(): CryptoHelper.CryptoResult {
        val cacheDir = fragment.requireContext().cacheDir
        return CryptoHelper.decryptFile(encryptedFile, secretHash, cacheDir) { progress ->
            val progressValue = progress.toInt()
            // Progress arrives off the main thread; post the UI update to the view
            progressBar.post {
                progressBar.progress = progressValue
                percentText.text = "$progressValue%"
            }
        }
    }

}
