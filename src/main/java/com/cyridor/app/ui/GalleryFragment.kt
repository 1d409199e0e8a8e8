package com.cyridor.app.ui

import android.util.Log
import com.cyridor.app.adapter.GalleryAdapter
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.model.GalleryItem
import com.cyridor.app.service.MetadataSyncHelper
import com.cyridor.app.util.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File

private suspend fun GalleryFragment.onUploadComplete(messageId: Long) {
        // Save to local database
        try {
            // The record is written before the selection is cleared because insertBackupRecord
            // reads the selected photos to build the file-name list.
            withContext(Dispatchers.IO) {
                insertBackupRecord(messageId)
            }
        } catch (e: Exception) {
            // A failed insert is only logged, so the selection is still cleared and the completion
            // toast still shows.
            Log.e("GalleryFragment", "DB insert error", e)
        }

        // Clear selection
        galleryItems.filterIsInstance<GalleryItem.Photo>().forEach { it.isSelected = false }
        galleryItems.filterIsInstance<GalleryItem.DateHeader>().forEach { it.setAllSelected(false) }
        selectionMode = false
        (binding.recyclerViewGallery.adapter as? GalleryAdapter)?.setSelectionMode(false)
        updateSelectionUI()
        loadPhotos()

        AppToast.show(requireContext(), "Backup complete")

        // Upload metadata automatically
        try {
            // A metadata failure never undoes the backup. A success with zero records uploaded
            // stays silent.
            val metadataResult = MetadataSyncHelper.uploadMetadata(requireContext())
            if (metadataResult.success && metadataResult.recordsUploaded > 0) {
                AppToast.show(requireContext(), "Metadata synced")
            } else if (!metadataResult.success) {
                Log.e("GalleryFragment", "Metadata sync failed: ${metadataResult.message}")
            }
        } catch (e: Exception) {
            Log.e("GalleryFragment", "Metadata sync error", e)
        }
    }

    private fun GalleryFragment.insertBackupRecord(messageId: Long): Long {
        val db = AppDatabase.getInstance(requireContext())
        val selected = galleryItems.filterIsInstance<GalleryItem.Photo>().filter { it.isSelected }
        val fileNames = selected.map { File(it.uri.path ?: "").name }

        // Missing backup fields are stored as empty strings rather than null. The same message id
        // fills both the message and manifest columns.
        return db.backupDao().insert(
            BackupEntry(
                fileName = lastBackupFileName ?: "",
                fileHash = lastBackupHash ?: "",
                fileNames = JSONArray(fileNames).toString(),
                timestamp = System.currentTimeMillis(),
                totalSize = lastBackupSizeMb,
                dateTaken = lastBackupFromDate ?: "",
                endDate = lastBackupToDate ?: "",
                telegramMsgId = messageId.toString(),
                username = SecurePreferences.getUserUsername(requireContext()) ?: "",
                manifestTgMsgId = messageId.toString(),
                backupType = lastBackupType
            )
        )
    }
