/*
 * Runs one photo backup as a suspend extension on GalleryFragment: it zips the photos, hashes the
 * zip, renames it with a hash suffix, checks saved messages for the same encrypted name, encrypts,
 * records backup details on the fragment and hands the file to an upload service. The zip step,
 * encryption and rename run on Dispatchers.IO. The two Ref holders are shared with the caller and
 * reset after each step, so any cleanup deletes the temp file that exists at that moment. After
 * each long step a scope.isActive check deletes the current file and returns. A zip or encryption
 * failure dismisses uploadDialog and shows a toast, and a duplicate shows a dialog instead.
 */
package com.cyridor.app.ui

import android.os.Build
import com.cyridor.app.model.GalleryItem
import com.cyridor.app.telegram.TelegramClient
import com.cyridor.app.util.AppToast
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

/**
 * Temp files are kept in tempZipFile and tempEncFile so the catch blocks can delete whatever
 * exists when a step fails or the coroutine is cancelled.
 */
suspend fun GalleryFragment.backupPhotos(scope: CoroutineScope, selectedPhotos: List<GalleryItem.Photo>, tempZipFile: Ref.ObjectRef<File?>, tempEncFile: Ref.ObjectRef<File?>, secretHash: String) {
            try {
                // Each uri path is wrapped in a File only to read its last-modified time; a null
                // path becomes File(""), and a missing file reports 0L.
                val files = selectedPhotos.map { photo ->
                    val f = File(photo.uri.path ?: "")
                    Pair(photo.uri, f.lastModified())
                }

                updateUploadStatus("Zipping ${files.size} files...")
                // The zip is held as soon as it exists: a cancel during the step throws when it
                // returns, and the result would be lost.
                val zipResult = withContext(Dispatchers.IO) { ZipBackupTask(this@backupPhotos, files).run().also { tempZipFile.element = it.file } }

                // On cancellation this deletes only the zip made so far and returns without
                // touching the dialog.
                if (!scope.isActive) { tempZipFile.element?.delete(); return }

                if(!zipResult.success){
                    uploadDialog?.dismiss()
                    AppToast.show(requireContext(), zipResult.error ?: "Zip creation failed", true)
                    return
                }
                // A successful result is expected to carry a file; a null here throws, and the
                // generic catch reports it as a failed backup.
                tempZipFile.element = zipResult.file!!

                updateUploadStatus("Computing hash...")
                // The hash is read from whatever zip the holder currently points to.
                val hashHex = withContext(Dispatchers.IO) { computeZipHash(this@backupPhotos, tempZipFile) }

                if (!scope.isActive) { tempZipFile.element?.delete(); return }

                // Example: hash ending "a1b2c3" and zip "backup-x.zip" give "backup-x-a1b2c3.zip";
                // a hash shorter than six characters is used whole.
                val suffix      = hashHex.takeLast(6)
                val newZipName  = tempZipFile.element!!.name.removeSuffix(".zip") + "-" + suffix + ".zip"
                val renamedZip  = File(tempZipFile.element!!.parent, newZipName)
                withContext(Dispatchers.IO) { renameZip(tempZipFile, renamedZip) }
                // The holder is repointed after the rename so later cleanup deletes the renamed
                // file, not the old path.
                tempZipFile.element = renamedZip

                // ── Pre-upload duplicate check — same ZIP already uploaded? ──
                val expectedEncFileName = newZipName + ".tp"
                updateUploadStatus("Checking for duplicates...")
                // For "backup-x-a1b2c3.zip.tp" the query is "backup-x-a1b2c3"; results are then
                // filtered by exact file name.
                val dupMessages = TelegramClient.searchSavedMessages(
                    expectedEncFileName.removeSuffix(".zip.tp")  // search by the name without extension
                )
                // Messages that are not documents give a null doc and never match.
                val isDuplicate = dupMessages.any { msg ->
                    val doc = (msg.content as? TdApi.MessageDocument)?.document
                    doc?.fileName == expectedEncFileName
                }
                if (isDuplicate) {
                    // Clean up the temp zip that was already created
                    withContext(Dispatchers.IO) { deleteZip(tempZipFile) }
                    // Cleared so the catch blocks do not try to delete it a second time.
                    tempZipFile.element = null
                    withContext(Dispatchers.Main) { showAlreadyBackedUpDialog(this@backupPhotos) }
                    return
                }

                updateUploadStatus("Encrypting...")
                // The holder is set inside the IO block, like the zip, so the file is kept even if
                // a cancel throws when the block returns.
                val encryptResult = withContext(Dispatchers.IO) { encryptZip(this@backupPhotos, tempZipFile, secretHash).also { tempEncFile.element = it.file } }
                // The plain zip is removed whatever the encryption result, so only the encrypted
                // file stays on disk.
                withContext(Dispatchers.IO) { deleteZipAgain(tempZipFile) }
                tempZipFile.element = null

                if (!scope.isActive) { encryptResult.file?.delete(); return }
                if (encryptResult.success==false) {
                    uploadDialog?.dismiss()
                    AppToast.show(requireContext(), encryptResult.error ?: "Encryption failed", true)
                    return
                }
                tempEncFile.element = encryptResult.file!!
                val uploadedImageNames = selectedPhotos.map { photo ->
                    val f = File(photo.uri.path ?: ""); f.name
                }
                // With a name like "a-b-c-a1b2c3", fromDate is "b" and toDate is "c"; names with
                // fewer dashes leave them empty.
                val backupLabel = tempEncFile.element!!.name.removeSuffix(".zip.tp")
                val parts        = backupLabel.split("-")
                val fromDate = if (parts.size >= 2) parts[1] else ""
                val toDate = if (parts.size >= 3) parts[2] else ""
                val hasImages = selectedPhotos.any { !it.isVideo }
                val hasVideos = selectedPhotos.any { it.isVideo }
                val backupType = when {
                    hasImages && hasVideos -> "All"
                    hasImages              -> "Image"
                    hasVideos              -> "Video"
                    else                   -> "All"
                }
                val caption = "📦 CyriDor Backup\n📎 Files: ${uploadedImageNames.size}\n📷 Type: $backupType"
                lastBackupFileName = tempEncFile.element!!.name
                lastBackupHash     = hashHex
                // Size in MiB: 5,242,880 bytes gives 5.0.
                lastBackupSizeMb   = tempEncFile.element!!.length() / (1024.0 * 1024.0)
                lastBackupFromDate = fromDate
                lastBackupToDate   = toDate
                lastBackupType     = backupType

                if (!scope.isActive){
                    tempEncFile.element?.delete(); return
                }

                updateUploadStatus("Uploading...")
                // Path and caption are stored before branching, so they are already set whichever
                // branch starts the service.
                pendingUploadFilePath = tempEncFile.element!!.absolutePath
                pendingUploadCaption = caption
                // Android 13+ requires runtime permission for notifications — request it first
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    requireContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    // Service will start after permission callback
                } else {
                    startUploadService()
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Coroutine was cancelled — still need to delete temp ZIP and encrypted file
                withContext(Dispatchers.IO + kotlinx.coroutines.NonCancellable) {
                    tempZipFile.element?.delete()
                    tempZipFile.element = null
                    tempEncFile.element?.delete()
                    tempEncFile.element = null
                }
            } catch (e: Exception) {
                // Exceptions whose message mentions "cancel" are also treated as cancellation, so
                // they get cleanup without the failure toast.
                val isCancelled = e is kotlinx.coroutines.CancellationException ||
                        e.message?.contains("cancel", ignoreCase = true) == true ||
                        e.message?.contains("Coroutine was cancelled", ignoreCase = true) == true
                // Centralized cleanup — delete zip + enc on every error
                withContext(Dispatchers.IO + kotlinx.coroutines.NonCancellable) {
                    tempZipFile.element?.delete()
                    tempZipFile.element = null
                    tempEncFile.element?.delete()
                    tempEncFile.element = null
                }
                if (!isCancelled) {
                    uploadDialog?.dismiss()
                    AppToast.show(requireContext(), "Backup failed. Please try again.", true)
                }
            }
}
