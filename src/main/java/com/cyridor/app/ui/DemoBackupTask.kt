/*
 * Runs a simulated backup of the selected photos inside a coroutine. It feeds progress and status
 * into the fragment's upload dialog, saves a demo backup record on the IO dispatcher, and then, on
 * the main thread, dismisses the dialog, clears all selection state, reloads the photos and shows
 * a toast. A cancellation dismisses the dialog and shows a cancelled toast instead.
 */
package com.cyridor.app.ui

import com.cyridor.app.adapter.GalleryAdapter
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.model.GalleryItem
import com.cyridor.app.util.AppToast
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Task for performing a demo backup operation.
 */
internal class DemoBackupTask(
    private val selectedPhotos: List<GalleryItem.Photo>,
    private val fragment: GalleryFragment
) {
    /**
     * Perform the demo backup operation.
     */
    suspend fun run() {
        try {
            // Simulate backup progress
            DemoHelper.simulateUpload(
                { progress ->
                    fragment.uploadProgressBar?.post {
                        fragment.uploadProgressBar?.progress = progress
                        fragment.uploadPercentText?.text = "$progress%"
                    }
                },
                { status ->
                    fragment.activity?.runOnUiThread {
                        fragment.updateUploadStatus(status)
                    }
                }
            )
            
            // Determine backup type
            val hasImages = selectedPhotos.any { !it.isVideo }
            val hasVideos = selectedPhotos.any { it.isVideo }
            // A mixed selection gives "All", photos alone give "Image" and videos alone give
            // "Video"; an empty selection also falls to "All".
            val backupType = when {
                hasImages && hasVideos -> "All"
                hasImages -> "Image"
                hasVideos -> "Video"
                else -> "All"
            }
            
            // Each name is the last segment of the URI path; a null path yields an empty name.
            val fileNames = selectedPhotos.map { File(it.uri.path ?: "").name }
            
            // Store demo backup entry
            withContext(Dispatchers.IO) {
                DemoHelper.saveDemoBackupEntry(fragment.requireContext(), fileNames, backupType)
            }
            
            // Complete backup
            withContext(Dispatchers.Main) {
                fragment.uploadDialog?.dismiss()
                
                // Deselect all items
                fragment.galleryItems.filterIsInstance<GalleryItem.Photo>().forEach { it.isSelected = false }
                fragment.galleryItems.filterIsInstance<GalleryItem.DateHeader>().forEach { it.isAllSelected = false }
                fragment.selectionMode = false
                val adapter = fragment.binding.recyclerViewGallery.adapter as? GalleryAdapter
                adapter?.selectionMode = false
                fragment.updateSelectionUI()
                
                // Refresh gallery
                fragment.loadPhotos()
                
                AppToast.show(fragment.requireContext(), "Backup complete (Demo)")
            }
        } catch (e: CancellationException) {
            // NonCancellable lets this switch run although the coroutine is already cancelled;
            // otherwise withContext would throw at once and the dialog would stay open.
            withContext(Dispatchers.Main + NonCancellable) {
                fragment.uploadDialog?.dismiss()
                AppToast.show(fragment.requireContext(), "Backup cancelled")
            }
        }
    }
}
