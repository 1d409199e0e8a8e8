/*
 * Shows the device's photos and videos from a configured source folder as a four-column grid with
 * day or month headers, lets the user select items up to 1800 MB in total, and starts a backup of
 * the selection. loadPhotos queries MediaStore off the main thread and stores the merged list in
 * allPhotos. displayPhotos then groups the first INITIAL_LOAD_COUNT entries into galleryItems,
 * which the adapter and the span lookup read, and scrolling near the end appends further batches
 * to that same list. The grouping and type dialogs rebuild galleryItems from filteredPhotos. A
 * backup runs in backupJob behind a progress dialog that can't be dismissed, UploadService reports
 * back through broadcasts, and on completion a database record is written before the selection is
 * cleared and the list reloaded.
 */
package com.cyridor.app.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.app.R
import com.cyridor.app.adapter.GalleryAdapter
import com.cyridor.app.adapter.GridSpacingItemDecoration
import com.cyridor.app.data.AppDefaults
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.databinding.FragmentGalleryBinding
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.model.GalleryItem
import com.cyridor.app.service.MetadataSyncHelper
import com.cyridor.app.service.UploadService
import com.cyridor.app.telegram.TelegramClient
import com.cyridor.app.util.AppToast
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class GalleryFragment : Fragment() {

    /**
     * Backing field for the view binding; it is non-null only between onCreateView and
     * onDestroyView, so reading binding outside that window throws.
     */
    private var _binding: FragmentGalleryBinding? = null
    internal val binding get() = _binding!!

    /**
     * allPhotos holds every media row from the last query, newest first; filteredPhotos is
     * allPhotos narrowed by currentTypeFilter; loadedPhotos is the prefix currently grouped into
     * galleryItems.
     */
    private var allPhotos = listOf<PhotoData>()
    private var filteredPhotos = listOf<PhotoData>()
    private var loadedPhotos = listOf<PhotoData>()
    /**
     * Flat list of headers and photos shown by the grid. setupRecyclerView hands this same list
     * object to the adapter and the span lookup, so loadMorePhotos appends to it in place instead
     * of replacing it.
     */
    internal var galleryItems = mutableListOf<GalleryItem>()
    /**
     * Guards loadMorePhotos against re-entry from repeated scroll callbacks.
     */
    private var isLoadingMore = false

    /**
     * Job of the running backup coroutine, real or demo; the progress dialog's Cancel button
     * cancels it and clears it.
     */
    private var backupJob: kotlinx.coroutines.Job? = null

    // Selection mode
    internal var selectionMode = false

    // Already uploaded files (filenames) for cross-highlighting
    private var uploadedFiles: Set<String> = emptySet()

    // Grouping mode: false=day, true=month
    private var sortByMonth = false

    // Type filter: null=all, "image", "video"
    private var currentTypeFilter: String? = null

    /**
     * One MediaStore row: a file URI built from the DATA path, a timestamp in epoch milliseconds
     * and the size in bytes.
     */
    data class PhotoData(
        val uri: Uri,
        val timestamp: Long,
        val fileSize: Long,
        val isVideo: Boolean = false
    )

    /**
     * Sums the sizes of the photos already selected and allows the candidate only if the new total
     * stays at or below MAX_SELECTION_BYTES. Example: 1,800,000,000 bytes selected plus a
     * 100,000,000-byte video gives 1,900,000,000, which is above 1,887,436,800, so the result is
     * false.
     */
    fun canSelectMore(additionalBytes: Long): Boolean {
        val currentSelectedSize = galleryItems.filterIsInstance<GalleryItem.Photo>()
            .filter { it.isSelected }
            .sumOf { it.fileSize }
        return currentSelectedSize + additionalBytes <= MAX_SELECTION_BYTES
    }

    private fun showSizeLimitToast() {
        AppToast.show(requireContext(), "Selection limit reached (max 1.8 GB per backup)")
    }

    /**
     * Recomputes selection state from the isSelected flags instead of tracking it step by step, so
     * the label stays correct after any adapter change. With 524,288,000 bytes selected, mb is
     * 500.0 and the label reads "(500 / 1800 MB) selected". With nothing selected, the total file
     * count comes back and the cancel button is hidden.
     */
    internal fun updateSelectionUI() {
        val photos = galleryItems.filterIsInstance<GalleryItem.Photo>()
        val selectedCount = photos.count { it.isSelected }
        val totalSelectedBytes = photos.filter { it.isSelected }.sumOf { it.fileSize }

        if (selectedCount > 0) {
            selectionMode = true
            val mb = totalSelectedBytes / (1024 * 1024).toDouble()
            binding.tvPhotoCount.text = "(%.0f / 1800 MB) selected".format(mb)
            binding.btnCancelSelection.visibility = View.VISIBLE
        } else {
            selectionMode = false
            binding.tvPhotoCount.text = "${allPhotos.size} files"
            binding.btnCancelSelection.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGalleryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register upload receivers
        val filter = IntentFilter().apply {
            addAction("com.cyridor.app.UPLOAD_PROGRESS")
            addAction("com.cyridor.app.UPLOAD_COMPLETE")
            addAction("com.cyridor.app.UPLOAD_ERROR")
        }
        // The receiver is registered for each view and unregistered in onDestroyView.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it, and the filter covers the
        // progress, complete and error actions that UploadService sends.
        ContextCompat.registerReceiver(requireContext(), uploadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Initialize sort toggle (Day selected by default)
        binding.btnSortDay.isChecked = true
        // Only the newly checked button triggers regrouping, so one toggle regroups once.
        // Regrouping restarts from the first INITIAL_LOAD_COUNT entries of allPhotos.
        binding.toggleGroupSort.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                sortByMonth = (checkedId == R.id.btnSortMonth)
                loadedPhotos = allPhotos.take(INITIAL_LOAD_COUNT)
                displayPhotos()
            }
        }

        // Options menu (grouping and type filter)
        binding.btnMoreOptions.setOnClickListener {
            showOptionsMenu(it)
        }

        // Backup button
        binding.btnBackup.setOnClickListener {
            onBackupClicked()
        }

        // Cancel selection button
        binding.btnCancelSelection.setOnClickListener {
            cancelSelection()
        }

        // SwipeRefreshLayout pull-to-refresh
        binding.swipeRefresh.setOnRefreshListener {
            loadPhotos()
            // loadPhotos shows its own loading overlay, so the swipe spinner is stopped at once
            // instead of waiting for the query to finish.
            binding.swipeRefresh.isRefreshing = false
        }

        // Infinite scroll: load more photos
        binding.recyclerViewGallery.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads more only while scrolling down, when no batch is in progress, and while
                // loadedPhotos is still shorter than allPhotos.
                if (dy <= 0) return
                if (isLoadingMore) return
                if (loadedPhotos.size >= allPhotos.size) return

                val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
                val totalItemCount = layoutManager.itemCount
                val lastVisible = layoutManager.findLastVisibleItemPosition()

                // Fires when the last visible position is within LOAD_MORE_THRESHOLD items of the
                // end. With 4100 items, the next batch starts once position 4080 is visible.
                if (lastVisible >= totalItemCount - LOAD_MORE_THRESHOLD) {
                    loadMorePhotos()
                }
            }
        })

        loadPhotos()
    }

    /**
     * Both queries run one after the other on the IO dispatcher, and the fields and views are
     * updated back on the main thread only after both finish. The coroutine belongs to the view
     * lifecycle, so it is cancelled if the view is destroyed during the query. filteredPhotos is
     * reset to the full list and the grid to the first batch.
     */
    internal fun loadPhotos() {
        binding.loadingContainer.visibility = View.VISIBLE
        binding.recyclerViewGallery.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            val photos = withContext(Dispatchers.IO) {
                queryMediaStore()
            }

            val fileNames = withContext(Dispatchers.IO) {
                loadUploadedFileNames(this@GalleryFragment)
            }

            allPhotos = photos
            filteredPhotos = allPhotos
            uploadedFiles = fileNames
            loadedPhotos = allPhotos.take(INITIAL_LOAD_COUNT)  // Load initial batch for fast grid

            // Show total count
            binding.tvPhotoCount.text = "${allPhotos.size} files"

            binding.loadingContainer.visibility = View.GONE
            binding.recyclerViewGallery.visibility = View.VISIBLE

            displayPhotos()
        }
    }

    /**
     * Returns images and videos whose DATA path starts with the backup source path, using a LIKE
     * prefix match, merged and sorted newest first. Each query has its own try, so a failure in
     * one drops that media type silently, and the result is empty if both fail. It calls
     * requireContext(), so the fragment must be attached, and it is meant to run off the main
     * thread.
     */
    internal fun queryMediaStore(): List<PhotoData> {
        val photos = mutableListOf<PhotoData>()

        val path = AppDefaults.getBackupSourcePath(requireContext())

        // Query images from backup source path
        val imageProjection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE
        )

        try {
            requireContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection,
                "${MediaStore.Images.Media.DATA} LIKE ?",
                arrayOf("$path%"),
                "${MediaStore.Images.Media.DATE_TAKEN} DESC"
            )?.use { cursor ->
                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

                while (cursor.moveToNext()) {
                    // Rows without a path are skipped because the URI is built from that path.
                    val dataPath = cursor.getString(dataColumn) ?: continue
                    val dateTaken = cursor.getLong(dateTakenColumn)
                    // MediaStore gives DATE_MODIFIED in seconds and DATE_TAKEN in milliseconds, so
                    // the modified time is scaled before it serves as the fallback for a
                    // DATE_TAKEN of 0 or less. Example: 1,700,000,000 seconds becomes
                    // 1,700,000,000,000 ms.
                    val dateModified = cursor.getLong(dateModifiedColumn) * 1000L
                    val fileSize = cursor.getLong(sizeColumn)
                    val timestamp = if (dateTaken > 0) dateTaken else dateModified
                    photos.add(PhotoData(android.net.Uri.fromFile(File(dataPath)), timestamp, fileSize, false))
                }
            }
        } catch (_: Exception) {}

        // Query videos from the same path
        val videoProjection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.SIZE
        )

        try {
            requireContext().contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection,
                "${MediaStore.Video.Media.DATA} LIKE ?",
                arrayOf("$path%"),
                "${MediaStore.Video.Media.DATE_TAKEN} DESC"
            )?.use { cursor ->
                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

                while (cursor.moveToNext()) {
                    val dataPath = cursor.getString(dataColumn) ?: continue
                    val dateTaken = cursor.getLong(dateTakenColumn)
                    val dateModified = cursor.getLong(dateModifiedColumn) * 1000L
                    val fileSize = cursor.getLong(sizeColumn)
                    val timestamp = if (dateTaken > 0) dateTaken else dateModified
                    // Same conversion as the image loop; the only difference is that isVideo is
                    // true, which the type filter relies on.
                    photos.add(PhotoData(android.net.Uri.fromFile(File(dataPath)), timestamp, fileSize, true))
                }
            }
        } catch (_: Exception) {}

        // Merge and sort by timestamp descending
        return photos.sortedByDescending { it.timestamp }
    }

    /**
     * Extends loadedPhotos by up to LOAD_MORE_COUNT entries and groups and appends only the new
     * ones, so the adapter gets a range insert instead of a full rebind. Example: with 4000 loaded
     * out of 4500, newCount is 4500 and source[4000..4499] is grouped. It reads filteredPhotos and
     * falls back to allPhotos only when the filter result is empty.
     */
    private fun loadMorePhotos() {
        val source = if (filteredPhotos.isNotEmpty()) filteredPhotos else allPhotos
        if (isLoadingMore || loadedPhotos.size >= source.size) return
        isLoadingMore = true

        val currentCount = loadedPhotos.size
        val newCount = minOf(currentCount + LOAD_MORE_COUNT, source.size)
        loadedPhotos = source.take(newCount)

        // Re-group only the newly added photos and append
        val newPhotos = source.subList(currentCount, newCount)
        val existingHeaders = galleryItems.filterIsInstance<GalleryItem.DateHeader>()
        // Section numbers continue from the highest existing header index. If the first new photo
        // formats to the same string as the last header, it joins that section without a new
        // header, so a day split across two batches keeps one header.
        var sectionIndex = existingHeaders.maxOfOrNull { it.sectionIndex } ?: -1
        var lastDate = existingHeaders.lastOrNull()?.date ?: ""

        val newItems = mutableListOf<GalleryItem>()
        for (photo in newPhotos) {
            // The pattern matches the one groupPhotosByDay or groupPhotosByMonth used, so
            // comparing against the last existing header's date works.
            val dateFormat = if (sortByMonth) {
                SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            } else {
                SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            }
            val dateStr = dateFormat.format(Date(photo.timestamp))
            if (dateStr != lastDate) {
                sectionIndex++
                newItems.add(GalleryItem.DateHeader(dateStr, sectionIndex))
                lastDate = dateStr
            }
            // Uploaded state is matched by bare file name, not by full path.
            val isBackedUp = uploadedFiles.contains(File(photo.uri.path ?: "").name)
            newItems.add(GalleryItem.Photo(photo.uri, sectionIndex, photo.fileSize, photo.isVideo, isUploaded = isBackedUp))
        }

        val insertStart = galleryItems.size
        galleryItems.addAll(newItems)
        // Header counts are recomputed over the whole list, so a section that this batch extended
        // shows its new total.
        updateSectionCounts()

        // Notifies only the appended range, which starts at the list's size before the append.
        binding.recyclerViewGallery.adapter?.notifyItemRangeInserted(insertStart, newItems.size)

        isLoadingMore = false
    }

    /**
     * Rebuilds galleryItems from loadedPhotos with the current grouping, then installs a new
     * layout manager and adapter, so the scroll position starts over.
     */
    private fun displayPhotos() {
        if (sortByMonth) {
            galleryItems = groupPhotosByMonth(loadedPhotos)
        } else {
            galleryItems = groupPhotosByDay(loadedPhotos)
        }
        updateSectionCounts()
        setupRecyclerView(galleryItems)
    }

    /**
     * Works in two passes: it counts photos per sectionIndex, then writes each header's
     * photoCount. Example: items H0, P0, P0, H1, P1 give counts {0: 2, 1: 1}, and a header with no
     * photos gets 0.
     */
    private fun updateSectionCounts() {
        val counts = mutableMapOf<Int, Int>()
        for (item in galleryItems) {
            if (item is GalleryItem.Photo) {
                counts[item.sectionIndex] = (counts[item.sectionIndex] ?: 0) + 1
            }
        }
        for (item in galleryItems) {
            if (item is GalleryItem.DateHeader) {
                item.photoCount = counts[item.sectionIndex] ?: 0
            }
        }
    }

    private fun showOptionsMenu(anchor: View) {
        val popup = PopupMenu(requireContext(), anchor)
        popup.menuInflater.inflate(R.menu.gallery_options_menu, popup.menu)
        // Each item opens a second dialog; returning true marks the click as handled, and unknown
        // ids return false.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_view -> {
                    showViewOptions(anchor)
                    true
                }
                R.id.menu_type -> {
                    showTypeOptions(anchor)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun showViewOptions(anchor: View) {
        // View options: Day / Month (grouping sections)
        val options = arrayOf("Day", "Month")
        // Preselects the current grouping: index 0 is Day and 1 is Month.
        val checked = if (sortByMonth) 1 else 0

        AlertDialog.Builder(requireContext())
            .setTitle("Group by")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                sortByMonth = (which == 1)
                // Goes through applyFilterAndDisplay, so the current type filter stays in place
                // when the grouping changes.
                applyFilterAndDisplay()
                dialog.dismiss()
            }
            .show()
    }

    private fun showTypeOptions(anchor: View) {
        // Type options: All / Images / Videos (filter)
        val options = arrayOf("All", "Images", "Videos")
        // Maps currentTypeFilter to a dialog index; null or any other value preselects All.
        val checked = when (currentTypeFilter) {
            "image" -> 1
            "video" -> 2
            else -> 0
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Filter by type")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                when (which) {
                    0 -> { currentTypeFilter = null; applyFilterAndDisplay() }
                    1 -> filterByType("image")
                    2 -> filterByType("video")
                }
                dialog.dismiss()
            }
            .show()
    }

    private fun filterByType(type: String) {
        currentTypeFilter = type
        applyFilterAndDisplay()
    }

    /**
     * Filters from allPhotos each time rather than from the previous result, so switching straight
     * from images to videos works. The grid restarts at the first INITIAL_LOAD_COUNT entries, and
     * the label counts only the filtered entries.
     */
    private fun applyFilterAndDisplay() {
        filteredPhotos = when (currentTypeFilter) {
            "image" -> allPhotos.filter { !it.isVideo }
            "video" -> allPhotos.filter { it.isVideo }
            else -> allPhotos
        }
        loadedPhotos = filteredPhotos.take(INITIAL_LOAD_COUNT)
        val countLabel = when (currentTypeFilter) {
            "image" -> "${filteredPhotos.size} images"
            "video" -> "${filteredPhotos.size} videos"
            else -> "${filteredPhotos.size} files"
        }
        binding.tvPhotoCount.text = countLabel
        // Also apply current grouping
        displayPhotos()
    }

    /**
     * Clears the flags on the existing item objects instead of rebuilding the list, then rebinds
     * the whole adapter because any position may have changed.
     */
    private fun cancelSelection() {
        // Clear all selections
        for (item in galleryItems) {
            if (item is GalleryItem.Photo) {
                item.isSelected = false
            }
            if (item is GalleryItem.DateHeader) {
                item.isAllSelected = false
            }
        }
        selectionMode = false

        // Update UI
        binding.btnCancelSelection.visibility = View.GONE
        binding.tvPhotoCount.text = "${allPhotos.size} files"

        (binding.recyclerViewGallery.adapter as? GalleryAdapter)?.apply {
            selectionMode = false
            notifyDataSetChanged()
        }
    }

    /**
     * The checks run in this order: outside demo mode an active upload blocks everything, then an
     * empty selection, then sign-in, then a stored secret password hash. Only after all of them
     * does the demo path or the real path start.
     */
    private fun onBackupClicked() {
        // Block if global upload is active (unless demo)
        if (!DemoHelper.isDemoMode(requireContext()) && TelegramClient.isUploading) {
            AppToast.show(requireContext(), "A backup is already in progress")
            return
        }

        val selected = galleryItems.filterIsInstance<GalleryItem.Photo>().filter { it.isSelected }
        if (selected.isEmpty()) {
            AppToast.show(requireContext(), "Select photos to back up")
            return
        }

        if (!SecurePreferences.isLoggedIn(requireContext())) {
            AppToast.show(requireContext(), "Please sign in first")
            return
        }

        // Get secret password
        val secretPassword = SecurePreferences.getSecretPasswordHash(requireContext())
        if (secretPassword == null) {
            AppToast.show(requireContext(), "Set a secret password in Settings first", true)
            return
        }

        if (DemoHelper.isDemoMode(requireContext())) {
            performDemoBackup(selected)
            return
        }

        // Show progress
        showUploadProgressDialog()
        updateUploadStatus("Preparing files...")

        // Kept so the dialog's Cancel button can stop the backup while it is still zipping,
        // hashing or encrypting.
        backupJob = viewLifecycleOwner.lifecycleScope.launch {
            // backupPhotos runs with the launched scope as its receiver, so cancelling backupJob
            // also cancels its child work; the password hash is passed through unchanged.
            backupPhotos(this, selected, Ref.ObjectRef(), Ref.ObjectRef(), secretPassword)
        }
    }

    private fun performDemoBackup(selectedPhotos: List<GalleryItem.Photo>) {
        // Show simulated progress for demo
        showUploadProgressDialog()
        // Uses the same progress dialog and keeps the job in backupJob, so Cancel also stops the
        // demo.
        backupJob = viewLifecycleOwner.lifecycleScope.launch {
            DemoBackupTask(selectedPhotos, this@GalleryFragment).run()
        }
    }

    /**
     * Does nothing when no dialog is showing; the status view is looked up inside the dialog's own
     * layout.
     */
    internal fun updateUploadStatus(status: String) {
        val dialog = uploadDialog ?: return
        dialog.findViewById<android.widget.TextView>(R.id.tvProgressStatus)?.text = status
    }

    /**
     * Reads the file path and caption stored before the permission request and starts
     * UploadService in the foreground with them as the "file_path" and "caption" extras. A missing
     * caption is sent as an empty string. Both fields are then cleared, so a second call returns
     * without starting anything.
     */
    internal fun startUploadService() {
        val filePath = pendingUploadFilePath ?: return
        val caption = pendingUploadCaption ?: ""

        val intent = Intent(requireContext(), UploadService::class.java).apply {
            putExtra("file_path", filePath)
            putExtra("caption", caption)
        }
        requireContext().startForegroundService(intent)

        // Clear temp refs
        pendingUploadFilePath = null
        pendingUploadCaption = null
    }

    internal var pendingUploadFilePath: String? = null
    internal var pendingUploadCaption: String? = null

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created. The grant result is ignored.
     */
    internal val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Start service regardless — notification may not show but upload still works
        startUploadService()
    }

    /**
     * Streams the file through MD5 in 8 KB chunks, so memory use doesn't grow with file size. The
     * 16-byte digest comes back as 32 lowercase hex characters, and read errors propagate to the
     * caller.
     */
    internal fun computeFileHash(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { fis ->
            val buf = ByteArray(8192)
            var len: Int
            while (fis.read(buf).also { len = it } != -1) {
                md.update(buf, 0, len)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Details of the most recent backup archive, read by insertBackupRecord when the upload
     * completes; null strings are stored there as empty strings.
     */
    internal var lastBackupHash: String? = null
    internal var lastBackupFileName: String? = null
    internal var lastBackupType: String = "All"
    internal var lastBackupFromDate: String? = null
    internal var lastBackupToDate: String? = null
    internal var lastBackupSizeMb = 0.0

    /**
     * Views of the current progress dialog. The receiver updates them through safe calls, so a
     * progress broadcast with no dialog showing changes nothing.
     */
    internal var uploadDialog: AlertDialog? = null
    internal var uploadProgressBar: ProgressBar? = null
    internal var uploadPercentText: android.widget.TextView? = null
    /**
     * On a progress broadcast it moves the bar and percent text. On completion it dismisses the
     * dialog and records the backup in a view-lifecycle coroutine. On an error it dismisses the
     * dialog and shows a toast, and any message containing "Cancelled" is reported as a cancel
     * rather than a failure.
     */
    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.cyridor.app.UPLOAD_PROGRESS" -> {
                    val progress = intent.getIntExtra("progress", 0)
                    uploadProgressBar?.progress = progress
                    uploadPercentText?.text = "$progress%"
                }
                "com.cyridor.app.UPLOAD_COMPLETE" -> {
                    // Defaults to -1 when the extra is absent, and that value is then saved in the
                    // record.
                    val messageId = intent.getLongExtra("message_id", -1L)
                    uploadDialog?.dismiss()
                    viewLifecycleOwner.lifecycleScope.launch {
                        onUploadComplete(messageId)
                    }
                }
                "com.cyridor.app.UPLOAD_ERROR" -> {
                    uploadDialog?.dismiss()
                    val error = intent.getStringExtra("message") ?: "Upload failed"
                    if (error.contains("Cancelled")) {
                        AppToast.show(requireContext(), "Backup cancelled")
                    } else {
                        AppToast.show(requireContext(), "Backup failed — $error", true)
                    }
                }
            }
        }
    }

    /**
     * The dialog is inflated anew for each backup and replaces the view references above. It can't
     * be closed by back or an outside tap, so it closes only through Cancel or a complete or error
     * broadcast. Cancel stops the local coroutine and also sends UPLOAD_CANCEL to UploadService,
     * which covers a backup that has already reached the service.
     */
    private fun showUploadProgressDialog() {
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_upload_progress, null)
        uploadProgressBar = layout.findViewById(R.id.progressBar)
        uploadPercentText = layout.findViewById(R.id.tvProgressPercent)

        uploadDialog = AlertDialog.Builder(requireContext())
            .setView(layout)
            .setCancelable(false)
            .setNegativeButton("Cancel") { _, _ ->
                backupJob?.cancel()
                backupJob = null
                // Tell the service to cancel too
                val cancelIntent = Intent(requireContext(), UploadService::class.java).apply {
                    action = "com.cyridor.app.UPLOAD_CANCEL"
                }
                requireContext().startService(cancelIntent)
                AppToast.show(requireContext(), "Backup cancelled")
            }
            .create()
        uploadDialog?.show()
    }

    /**
     * Starts a new section whenever the formatted day string changes. Because the input is sorted
     * newest first, each day is one continuous run. The lastDate check keeps the first header at
     * index 0. Example: two photos from day A and one from day B give H(A,0), P0, P0, H(B,1), P1.
     */
    private fun groupPhotosByDay(photos: List<PhotoData>): MutableList<GalleryItem> {
        val items = mutableListOf<GalleryItem>()
        var sectionIndex = 0
        val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        var lastDate = ""

        for (photo in photos) {
            val dateStr = dateFormat.format(Date(photo.timestamp))
            if (dateStr != lastDate) {
                if (lastDate.isNotEmpty()) sectionIndex++
                items.add(GalleryItem.DateHeader(dateStr, sectionIndex))
                lastDate = dateStr
            }
            val isBackedUp = uploadedFiles.contains(File(photo.uri.path ?: "").name)
            items.add(GalleryItem.Photo(photo.uri, sectionIndex, photo.fileSize, photo.isVideo, isUploaded = isBackedUp))
        }
        return items
    }

    /**
     * Works like day grouping but keys on "MMMM yyyy", so all photos of one month share a section.
     */
    private fun groupPhotosByMonth(photos: List<PhotoData>): MutableList<GalleryItem> {
        val items = mutableListOf<GalleryItem>()
        var sectionIndex = 0
        val monthFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        var lastMonth = ""

        for (photo in photos) {
            val monthStr = monthFormat.format(Date(photo.timestamp))
            if (monthStr != lastMonth) {
                if (lastMonth.isNotEmpty()) sectionIndex++
                items.add(GalleryItem.DateHeader(monthStr, sectionIndex))
                lastMonth = monthStr
            }
            val isBackedUp = uploadedFiles.contains(File(photo.uri.path ?: "").name)
            items.add(GalleryItem.Photo(photo.uri, sectionIndex, photo.fileSize, photo.isVideo, isUploaded = isBackedUp))
        }
        return items
    }

    /**
     * Replaces the layout manager and adapter on each call. The span lookup indexes the list it is
     * given, which is galleryItems itself, so items appended later by loadMorePhotos are covered.
     */
    private fun setupRecyclerView(items: List<GalleryItem>) {
        val spanCount = 4
        binding.recyclerViewGallery.layoutManager = GridLayoutManager(
            requireContext(),
            spanCount
        ).apply {
            // Date headers take the full row, photos one cell
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // A header spans all 4 columns, and each photo takes one cell.
                    return if (items[position] is GalleryItem.DateHeader) spanCount else 1
                }
            }
        }

        // This method runs on every regroup, so the decoration is added only once; adding it again
        // would stack the spacing. The spacing is 2 dp converted to pixels and truncated, so at
        // density 2.75 it is 5 px.
        if (binding.recyclerViewGallery.itemDecorationCount == 0) {
            val spacing = (2 * resources.displayMetrics.density).toInt()
            binding.recyclerViewGallery.addItemDecoration(
                GridSpacingItemDecoration(spanCount, spacing)
            )
        }

        // Callbacks tie the adapter back to this fragment's size limit check, its toasts and the
        // selection label.
        binding.recyclerViewGallery.adapter = GalleryAdapter(
            items = items,
            canSelectMore = { size -> canSelectMore(size.toLong()) },
            onSizeLimitReached = { showSizeLimitToast() },
            onAlreadyUploaded = { AppToast.show(requireContext(), "Already backed up") },
            onSelectionChanged = { updateSelectionUI() }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the receiver that onViewCreated registered, before the binding is cleared,
        // because the completion handler uses viewLifecycleOwner and binding.
        requireContext().unregisterReceiver(uploadReceiver)
        _binding = null
    }

    /**
     * Reads the original capture time from EXIF and falls back to the general DATETIME tag. It
     * returns null when neither tag exists, parsing fails or the file can't be read. The value is
     * parsed in the device's default time zone.
     */
    private fun getExifDate(file: File): Long? {
        return try {
            val exif = ExifInterface(file.absolutePath)
            val dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            if (dateStr != null) {
                val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
                format.parse(dateStr)?.time
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the file system creation time in milliseconds, or null when it is 0 or less or the
     * attributes can't be read.
     */
    private fun getCreationTime(file: File): Long? {
        return try {
            val path = file.toPath()
            val attrs = Files.readAttributes(path, BasicFileAttributes::class.java)
            val ms = attrs.creationTime().toMillis()
            if (ms > 0) ms else null
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        /**
         * INITIAL_LOAD_COUNT is the first batch grouped into the grid, LOAD_MORE_COUNT the batch
         * added on each scroll trigger, and LOAD_MORE_THRESHOLD how close to the end the last
         * visible item must be.
         */
        const val INITIAL_LOAD_COUNT = 4000
        const val LOAD_MORE_COUNT = 1000
        const val LOAD_MORE_THRESHOLD = 20
        /**
         * 1800 × 1024 × 1024 bytes, the 1800 MB shown in the selection label.
         */
        const val MAX_SELECTION_BYTES = 1887436800L
    }
}

/**
 * Order matters here: the record is built from the photos that are still selected, so the insert
 * finishes on IO before the selection is cleared. A database error is logged and doesn't stop the
 * steps after it. loadPhotos then reloads both the media and the uploaded file names. Metadata
 * sync runs last; a failure is only logged, and the toast appears only when records were actually
 * sent.
 */
private suspend fun GalleryFragment.onUploadComplete(messageId: Long) {
        // Save to local database
        try {
            withContext(Dispatchers.IO) {
                insertBackupRecord(messageId)
            }
        } catch (e: Exception) {
            Log.e("GalleryFragment", "DB insert error", e)
        }

        // Clear selection
        galleryItems.filterIsInstance<GalleryItem.Photo>().forEach { it.isSelected = false }
        galleryItems.filterIsInstance<GalleryItem.DateHeader>().forEach { it.isAllSelected = false }
        selectionMode = false
        (binding.recyclerViewGallery.adapter as? GalleryAdapter)?.selectionMode = false
        updateSelectionUI()
        loadPhotos()

        AppToast.show(requireContext(), "Backup complete")

        // Upload metadata automatically
        try {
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

    /**
     * Builds one BackupEntry from the selected photos' file names, stored as a JSON array string,
     * and the lastBackup fields, with null strings stored as empty. messageId fills both chatId
     * and messageId. It returns whatever the DAO insert returns and is called on Dispatchers.IO by
     * onUploadComplete.
     */
    private fun GalleryFragment.insertBackupRecord(messageId: Long): Long {
        val db = AppDatabase.getInstance(requireContext())
        val selected = galleryItems.filterIsInstance<GalleryItem.Photo>().filter { it.isSelected }
        val fileNames = selected.map { File(it.uri.path ?: "").name }

        return db.backupDao().insert(
            BackupEntry(
                tpFileName = lastBackupFileName ?: "",
                zipFileHash = lastBackupHash ?: "",
                files = JSONArray(fileNames).toString(),
                uploadedAt = System.currentTimeMillis(),
                sizeMb = lastBackupSizeMb,
                fromDate = lastBackupFromDate ?: "",
                toDate = lastBackupToDate ?: "",
                chatId = messageId.toString(),
                username = SecurePreferences.getUserUsername(requireContext()) ?: "",
                messageId = messageId.toString(),
                fileType = lastBackupType
            )
        )
    }
