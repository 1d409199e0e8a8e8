/*
 * Restores one backup entry stored as a document in Telegram saved messages, and keeps the dialog,
 * progress views and notification in step with each stage. It runs as a fixed sequence: search,
 * download, decrypt, extract, then hand off to the duplicate-files dialog, returning early after
 * reporting any failed stage. View updates run on the main dispatcher, while decrypting and
 * unzipping run on IO. The decrypted archive is the only file this function cleans up on
 * cancellation or error, and `decryptedFile` is shared between the steps and the catch blocks for
 * that purpose.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyridor.app.data.AppDefaults
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.telegram.TelegramClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

/**
 * As a `CoroutineScope` extension, the progress job launched below is a child of the receiver
 * scope, so cancelling that scope also stops polling.
 */
suspend fun CoroutineScope.downloadBackupEntry(
    entry: BackupEntry,
    fragment: CyriDorFragment,
    notificationManager: NotificationManager,
    statusText: TextView,
    progressDialog: AlertDialog,
    progressBar: ProgressBar,
    percentText: TextView,
    secretHash: String
) {
    // Decrypted archive, cleaned up if the restore is cancelled or fails
    var decryptedFile: File? = null
    try {
        val fileName = entry.tpFileName
        withContext(Dispatchers.Main) {
            statusText.text = "Searching for $fileName..."
        }

        // The search uses the name without ".tp", but only a document whose name matches exactly,
        // suffix included, is accepted. For "home.tp", the search is for "home", and the first
        // message with a document named "home.tp" wins.
        val messages = TelegramClient.searchSavedMessages(fileName.removeSuffix(".tp"))
        val matchingMessage = messages.firstOrNull { msg ->
            val content = msg.content
            content is TdApi.MessageDocument && content.document.fileName == fileName
        }

        // Nothing has been downloaded or decrypted yet, so returning here leaves no file to clean
        // up.
        if (matchingMessage == null) {
            withContext(Dispatchers.Main) {
                fragment.backupNotFound(progressDialog, notificationManager)
            }
            return
        }

        Log.d("CyriDor", "Found file: ${(matchingMessage.content as TdApi.MessageDocument).document.fileName}")

        withContext(Dispatchers.Main) {
            fragment.downloadStarted(statusText, progressBar, percentText)
        }

        fragment.updateNotification(notificationManager, "Downloading...", 0, false)

        val progressJob = launch {
            DownloadProgressJob(fragment, notificationManager, progressBar, percentText).run()
        }
        // This is the TDLib file id that `downloadFile` expects, not the message id.
        val remoteFileId = (matchingMessage.content as TdApi.MessageDocument).document.document.id
        // Progress polling stops once the download returns, whether or not it produced a path,
        // and when it throws.
        val downloadedPath = try { TelegramClient.downloadFile(remoteFileId) } finally { progressJob.cancel() }

        // A missing path is reported as a download failure, not thrown, so the catch blocks are
        // not involved.
        if (downloadedPath == null) {
            withContext(Dispatchers.Main) {
                fragment.downloadFailed(progressDialog, notificationManager)
            }
            return
        }
        val downloadedFile = File(downloadedPath)

        withContext(Dispatchers.Main) {
            fragment.decrypting(statusText, progressBar, percentText)
        }

        fragment.updateNotification(notificationManager, "Decrypting...", 0, false)

        // The archive is held as soon as the step gives it, only on success: a cancel during the
        // step throws when it returns, and the result would be lost.
        val decryptResult = withContext(Dispatchers.IO) {
            DecryptBackupCoroutine(downloadedFile, secretHash, fragment, progressBar, percentText).run()
                .also { decryptedFile = it.file }
        }

        val zipFile = decryptResult.file
        // The whole result is passed on so that `decryptFailed` can report why decryption failed.
        if (!decryptResult.success || zipFile == null) {
            withContext(Dispatchers.Main) {
                fragment.decryptFailed(progressDialog, notificationManager, decryptResult)
            }
            return
        }
        // Only a successful decryption gives an archive, so the cleanup paths only ever see a
        // completed decrypted archive.
        decryptedFile = zipFile

        withContext(Dispatchers.Main) {
            fragment.extracting(statusText, progressBar, percentText)
        }

        fragment.updateNotification(notificationManager, "Extracting files...", 75, false)

        val restorePath = AppDefaults.getRestoreLocationPath(fragment.requireContext())
        val backupDir = File(restorePath)
        // The millisecond suffix gives each restore run its own scratch folder for duplicates.
        val tempDuplicateRoot = File(fragment.requireContext().cacheDir, "dup_temp_${System.currentTimeMillis()}")

        val unzipResult = withContext(Dispatchers.IO) {
            UnzipWithDuplicateCheckTask(zipFile, backupDir, tempDuplicateRoot).run()
        }

        // The archive is removed as soon as extraction returns, whatever the unzip result holds.
        zipFile.delete()

        withContext(Dispatchers.Main) {
            // The dialog gets the scratch folder and the target folder, and the rest of the
            // restore is left to it.
            DuplicateFilesDialog(progressDialog, unzipResult, fragment, notificationManager, restorePath, tempDuplicateRoot, backupDir).createDialog()
        }

    } catch (e: CancellationException) {
        // `NonCancellable` lets the delete run even though this coroutine is already cancelled.
        // Without it, `withContext` would throw before deleting.
        withContext(Dispatchers.IO + NonCancellable) {
            TempZipDeleter(decryptedFile).delete()
        }
    } catch (e: Exception) {
        // Errors that only report a cancellation get no error dialog
        val isCancel = e is CancellationException || e.message?.contains("cancel", ignoreCase = true) == true || e.message?.contains("Coroutine was cancelled", ignoreCase = true) == true
        withContext(Dispatchers.IO + NonCancellable) {
            TempZipDeleter(decryptedFile).delete()
        }
        // Any other exception closes out the restore as a download failure, even when it was
        // thrown by a later stage.
        if (!isCancel) {
            withContext(Dispatchers.Main + NonCancellable) {
                fragment.downloadFailed(progressDialog, notificationManager)
            }
        }
    }
}
