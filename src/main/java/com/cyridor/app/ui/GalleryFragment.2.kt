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
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.app.R
import com.cyridor.app.adapter.GalleryAdapter
import com.cyridor.app.adapter.GridSpacingItemDecoration
import com.cyridor.app.data.AppDatabase
import com.cyridor.app.data.AppDefaults
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.UploadedFileEntity
import com.cyridor.app.databinding.FragmentGalleryBinding
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.model.GalleryItem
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryFragment : Fragment() {

    private var _binding: FragmentGalleryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws,
     * because _binding is null there.
     */
    private val binding get() = _binding!!

    /**
     * Every matching image and video under the backup source path, newest first.
     */
    private var allPhotos = listOf<PhotoData>()
    /**
     * allPhotos narrowed by currentTypeFilter; loadMorePhotos pages through this list.
     */
    private var filteredPhotos = listOf<PhotoData>()
    /**
     * The prefix of the source list that is currently grouped into galleryItems.
     */
    private var loadedPhotos = listOf<PhotoData>()
    private var galleryItems = mutableListOf<GalleryItem>()
    /**
     * Stops repeated onScrolled callbacks from appending the same page twice.
     */
    private var isLoadingMore = false

    private var backupJob: kotlinx.coroutines.Job? = null

    // Selection mode
    private var selectionMode = false

    // Already uploaded files (filenames) for cross-highlighting
    private var uploadedFiles: Set<String> = emptySet()

    // Grouping mode: false=day, true=month
    private var sortByMonth = false

    // Type filter: null=all, "image", "video"
    private var currentTypeFilter: String? = null

    /**
     * uri is a file URI built from the MediaStore DATA path. timestamp is in milliseconds:
     * DATE_TAKEN, or DATE_MODIFIED converted from seconds.
     */
    data class PhotoData(
        val uri: Uri,
        val timestamp: Long,
        val fileSize: Long,
        val isVideo: Boolean = false
    )

    /**
     * Counts only photos in galleryItems, which holds the loaded pages. The limit itself is
     * allowed: exactly 1800 MB passes, one byte more does not.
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

    private fun updateSelectionUI() {
        val photos = galleryItems.filterIsInstance<GalleryItem.Photo>()
        val selectedCount = photos.count { it.isSelected }
        val totalSelectedBytes = photos.filter { it.isSelected }.sumOf { it.fileSize }

        if (selectedCount > 0) {
            selectionMode = true
            // 1024 * 1024 is computed as an Int and only then widened, so the division is done in
            // Double. For example, 524288000 bytes shows as "(500 / 1800 MB)".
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
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. This call must stay
        // paired with unregisterReceiver in onDestroyView, since unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        ContextCompat.registerReceiver(requireContext(), uploadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Initialize sort toggle (Day selected by default)
        binding.btnSortDay.isChecked = true
        // Day is checked before this listener is attached, so the default state does not trigger a
        // rebuild.
        binding.toggleGroupSort.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                sortByMonth = (checkedId == R.id.btnSortMonth)
                // A grouping change restarts paging at the first INITIAL_LOAD_COUNT items of
                // allPhotos.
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
            // The spinner is cleared right away, because loadPhotos shows its own loading
            // container and runs asynchronously.
            binding.swipeRefresh.isRefreshing = false
        }

        // Infinite scroll: load more photos
        binding.recyclerViewGallery.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls page in more items.
                if (dy <= 0) return
                if (isLoadingMore) return
                if (loadedPhotos.size >= allPhotos.size) return

                val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
                val totalItemCount = layoutManager.itemCount
                val lastVisible = layoutManager.findLastVisibleItemPosition()

                // Pages in early, while 20 or fewer positions remain. With 4030 items this happens
                // once position 4010 is visible.
                if (lastVisible >= totalItemCount - LOAD_MORE_THRESHOLD) {
                    loadMorePhotos()
                }
            }
        })

        loadPhotos()
    }

    private fun loadPhotos() {
        binding.loadingContainer.visibility = View.VISIBLE
        binding.recyclerViewGallery.visibility = View.GONE

        // This scope is cancelled in onDestroyView, so the binding writes after each withContext
        // never reach a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            val photos = withContext(Dispatchers.IO) {
                queryMediaStore()
            }

            val fileNames = withContext(Dispatchers.IO) {
                // Backed-up badges match on file name only, not on path or size.
                AppDatabase.getInstance(requireContext()).uploadedFileDao().getAllFileNames().toSet()
            }

            allPhotos = photos
            filteredPhotos = allPhotos
            uploadedFiles = fileNames
            // Only the first 4000 entries are grouped at first; the rest arrive in pages of 1000
            // as the user scrolls.
            loadedPhotos = allPhotos.take(INITIAL_LOAD_COUNT)  // Load initial batch for fast grid

            // Show total count
            binding.tvPhotoCount.text = "${allPhotos.size} files"

            binding.loadingContainer.visibility = View.GONE
            binding.recyclerViewGallery.visibility = View.VISIBLE

            displayPhotos()
        }
    }

    private fun queryMediaStore(): List<PhotoData> {
        val photos = mutableListOf<PhotoData>()

        // This path becomes a LIKE prefix. Any % or _ characters in it also act as LIKE wildcards.
        val path = AppDefaults.getBackupSourcePath(requireContext())

        // Query images from backup source path
        val imageProjection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE
        )

        // If the image query fails, the list has no images, but the video query below still runs.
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
                    // Rows without a DATA path are skipped, because the URI is built from that
                    // path.
                    val dataPath = cursor.getString(dataColumn) ?: continue
                    val dateTaken = cursor.getLong(dateTakenColumn)
                    // DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds, so the
                    // multiplication puts both on one scale.
                    val dateModified = cursor.getLong(dateModifiedColumn) * 1000L
                    val fileSize = cursor.getLong(sizeColumn)
                    // getLong returns 0 for a NULL DATE_TAKEN, so such rows fall back to the
                    // modified time.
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
                    val uri = cursor.getString(dataColumn) ?: continue
                    val dateTaken = cursor.getLong(dateTakenColumn)
                    val dateModified = cursor.getLong(dateModifiedColumn) * 1000L
                    val fileSize = cursor.getLong(sizeColumn)
                    val timestamp = if (dateTaken > 0) dateTaken else dateModified
                    photos.add(PhotoData(android.net.Uri.fromFile(File(uri)), timestamp, fileSize, true))
                }
            }
        } catch (_: Exception) {}

        // Merge and sort by timestamp descending
        return photos.sortedByDescending { it.timestamp }
    }

    private fun loadMorePhotos() {
        // An empty filtered list is treated as no filter, and paging continues over allPhotos.
        val source = if (filteredPhotos.isNotEmpty()) filteredPhotos else allPhotos
        if (isLoadingMore || loadedPhotos.size >= source.size) return
        isLoadingMore = true

        val currentCount = loadedPhotos.size
        val newCount = minOf(currentCount + LOAD_MORE_COUNT, source.size)
        loadedPhotos = source.take(newCount)

        // Re-group only the newly added photos and append
        val newPhotos = source.subList(currentCount, newCount)
        val existingHeaders = galleryItems.filterIsInstance<GalleryItem.DateHeader>()
        // Numbering continues from the last existing header. A new photo with the same date string
        // joins that section without a second header.
        var sectionIndex = existingHeaders.maxOfOrNull { it.sectionIndex } ?: -1
        var lastDate = existingHeaders.lastOrNull()?.date ?: ""

        val newItems = mutableListOf<GalleryItem>()
        for (photo in newPhotos) {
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
            val isBackedUp = uploadedFiles.contains(File(photo.uri.path ?: "").name)
            newItems.add(GalleryItem.Photo(photo.uri, sectionIndex, photo.fileSize, photo.isVideo, isBackedUp = isBackedUp))
        }

        val insertStart = galleryItems.size
        galleryItems.addAll(newItems)
        // All sections are recounted, because appended photos can extend the section that was
        // already last.
        updateSectionCounts()

        // Positions are relative to galleryItems. The span lookup in setupRecyclerView indexes
        // this same list object, so header rows stay full width after the in-place append.
        binding.recyclerViewGallery.adapter?.notifyItemRangeInserted(insertStart, newItems.size)

        isLoadingMore = false
    }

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
     * Headers whose section has no photos get a count of 0.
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
        // The index matches the options array: 0 is Day, 1 is Month.
        val checked = if (sortByMonth) 1 else 0

        AlertDialog.Builder(requireContext())
            .setTitle("Group by")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                sortByMonth = (which == 1)
                applyFilterAndDisplay()
                dialog.dismiss()
            }
            .show()
    }

    private fun showTypeOptions(anchor: View) {
        // Type options: All / Images / Videos (filter)
        val options = arrayOf("All", "Images", "Videos")
        val checked = when (currentTypeFilter) {
            "image" -> 1
            "video" -> 2
            else -> 0
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Filter by type")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                when (which) {
                    // Indices follow options: 0 clears the filter, 1 keeps images, 2 keeps videos.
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

    private fun applyFilterAndDisplay() {
        filteredPhotos = when (currentTypeFilter) {
            "image" -> allPhotos.filter { !it.isVideo }
            "video" -> allPhotos.filter { it.isVideo }
            else -> allPhotos
        }
        // Any filter change restarts paging at the first page of the filtered list.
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

    private fun cancelSelection() {
        // Clear all selections
        for (item in galleryItems) {
            if (item is GalleryItem.Photo) {
                item.isSelected = false
            }
            if (item is GalleryItem.DateHeader) {
                item.allSelected = false
            }
        }
        selectionMode = false

        // Update UI
        binding.btnCancelSelection.visibility = View.GONE
        binding.tvPhotoCount.text = "${allPhotos.size} files"

        (binding.recyclerViewGallery.adapter as? GalleryAdapter)?.apply {
            setSelectionMode(false)
            notifyDataSetChanged()
        }
    }

    private fun onBackupClicked() {
        // Block if global upload is active (unless demo)
        if (!DemoHelper.isDemoMode(requireContext()) && TelegramClient.isUploading) {
            AppToast.show(requireContext(), "A backup is already in progress")
            return
        }

        // Only loaded pages can hold selected items.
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

        // Demo runs come after the login and password checks, so demo mode still requires both.
        if (DemoHelper.isDemoMode(requireContext())) {
            performDemoBackup(selected)
            return
        }

        // Show progress
        showUploadProgressDialog()
        updateUploadStatus("Preparing files...")

        // Kept so the dialog's Cancel button can stop this pre-step while it is still hashing or
        // copying.
        backupJob = viewLifecycleOwner.lifecycleScope.launch {
            // first() cannot fail here because an empty selection already returned. Only this
            // photo's path and name are handed to the service.
            val firstPhoto = selected.first()
            val fileName = File(firstPhoto.uri.path ?: "").name
            val caption = fileName
            val filePath = firstPhoto.uri.path ?: ""

            // Pre-step: Check for duplicates and cache files BEFORE starting service
            val db = AppDatabase.getInstance(requireContext())
            val newFiles = mutableListOf<GalleryItem.Photo>()
            val seenPaths = mutableSetOf<String>()
            val seenNames = mutableSetOf<String>()
            for (photo in selected) {
                val file = File(photo.uri.path ?: "")
                // Missing files are dropped silently and counted in skippedCount.
                if (!file.exists()) continue

                // Check 1: exact path + fileSize (fast, catches most re-backups)
                if (db.uploadedFileDao().isUploaded(file.absolutePath, photo.fileSize)) continue

                // Check 2: exif date + fileSize (fast, catches re-encoded duplicates)
                val exifDate = getExifDate(file)
                if (exifDate != null && db.uploadedFileDao().isUploadedByExif(exifDate, photo.fileSize)) continue

                // Check 3: MD5 hash (slow, catches exact same file across devices)
                val hash = withContext(Dispatchers.IO) {
                    computeFileHash(file)
                }
                if (db.uploadedFileDao().isUploadedByHash(hash)) continue

                // Within selection dedup: path and filename
                if (file.absolutePath in seenPaths) continue
                // The cache copy is named after the file name alone, so a second selected file
                // with the same name would overwrite the first copy. Such names are skipped.
                if (file.name in seenNames) continue
                seenPaths.add(file.absolutePath)
                seenNames.add(file.name)

                // New file — cache to temp
                val cacheFile = File(requireContext().cacheDir, "upload_temp_${file.name}")
                withContext(Dispatchers.IO) {
                    // overwrite = true replaces a temp copy left from an earlier run.
                    file.copyTo(cacheFile, overwrite = true)
                }
                newFiles.add(photo)
            }

            val newCount = newFiles.size
            // Includes missing files, already-uploaded files and duplicates within this selection.
            val skippedCount = selected.size - newCount
            updateUploadStatus(
                buildString {
                    append("Preparing $newCount file(s)...")
                    if (skippedCount > 0) append(" ($skippedCount already backed up)")
                }
            )

            // Start the upload service in the background — UI stays responsive
            pendingUploadFilePath = filePath
            pendingUploadCaption = caption

            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that
            // the service starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        requireContext(), Manifest.permission.POST_NOTIFICATIONS
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    startUploadService()
                }
            } else {
                startUploadService()
            }
        }
    }

    private fun performDemoBackup(selectedPhotos: List<GalleryItem.Photo>) {
        // Show simulated progress for demo
        showUploadProgressDialog()
        backupJob = viewLifecycleOwner.lifecycleScope.launch {
            kotlinx.coroutines.delay(300)
            val photoCount = selectedPhotos.size
            for (i in 1..photoCount) {
                updateUploadStatus("Uploading file $i of $photoCount")
                binding.tvPhotoCount.text = "Uploading file $i of $photoCount"
                for (p in 1..5) {
                    // Each file advances the bar by five steps. File 3, step 2 gives 3 * 5 + 2 =
                    // 17; the cap matters from the 20th file, where 20 * 5 + 1 = 101.
                    val progress = (i * 5 + p).coerceAtMost(100)
                    uploadProgressBar?.progress = progress
                    uploadPercentText?.text = "$progress%"
                    kotlinx.coroutines.delay(50)
                }
            }
            uploadProgressBar?.progress = 100
            uploadPercentText?.text = "100%"
            kotlinx.coroutines.delay(300)
            uploadDialog?.dismiss()
            AppToast.show(requireContext(), "Backup complete! (demo mode)")
            cancelSelection()
        }
    }

    private fun updateUploadStatus(status: String) {
        // Does nothing when no progress dialog is showing.
        val dialog = uploadDialog ?: return
        dialog.findViewById<android.widget.TextView>(R.id.tvProgressStatus)?.text = status
    }

    private fun startUploadService() {
        // Returns when nothing is pending, so a second call after the fields are cleared starts no
        // service.
        val filePath = pendingUploadFilePath ?: return
        val caption = pendingUploadCaption ?: ""

        val intent = Intent(requireContext(), UploadService::class.java).apply {
            putExtra("file_path", filePath)
            putExtra("caption", caption)
        }
        // A service started this way must call startForeground shortly after it starts, or the
        // system stops it.
        requireContext().startForegroundService(intent)

        // Clear temp refs
        pendingUploadFilePath = null
        pendingUploadCaption = null
    }

    private var pendingUploadFilePath: String? = null
    private var pendingUploadCaption: String? = null

    /**
     * Registered in a property initializer, so registration happens before the fragment reaches
     * STARTED, as registerForActivityResult requires.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Start service regardless — notification may not show but upload still works
        startUploadService()
    }

    /**
     * Streams the file in 8 KB chunks, so large videos are never held in memory. The result is 32
     * lowercase hex characters.
     */
    private fun computeFileHash(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { fis ->
            val buf = ByteArray(8192)
            var len: Int
            // read returns -1 at end of stream; len bytes are fed, which can be fewer than 8192 on
            // the last chunk.
            while (fis.read(buf).also { len = it } != -1) {
                md.update(buf, 0, len)
            }
        }
        // Byte values format as unsigned with %02x, so -1 becomes "ff", not a sign-extended value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private var lastBackupHash: String? = null
    private var lastBackupFileName: String? = null
    private var lastBackupType: String = "All"
    private var lastBackupFromDate: String? = null
    private var lastBackupToDate: String? = null
    private var lastBackupSizeMb = 0.0

    private var uploadDialog: AlertDialog? = null
    private var uploadProgressBar: ProgressBar? = null
    private var uploadPercentText: android.widget.TextView? = null
    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.cyridor.app.UPLOAD_PROGRESS" -> {
                    // A missing extra shows as 0%.
                    val progress = intent.getIntExtra("progress", 0)
                    uploadProgressBar?.progress = progress
                    uploadPercentText?.text = "$progress%"
                }
                "com.cyridor.app.UPLOAD_COMPLETE" -> {
                    // A missing extra gives -1 as the stored message id.
                    val messageId = intent.getLongExtra("message_id", -1L)
                    uploadDialog?.dismiss()
                    viewLifecycleOwner.lifecycleScope.launch {
                        val db = AppDatabase.getInstance(requireContext())

                        // Save uploaded file records
                        val newFiles = mutableListOf<UploadedFileEntity>()
                        // Records are built only from items still selected. This must run before
                        // the loop below that clears isSelected.
                        for (photo in galleryItems.filterIsInstance<GalleryItem.Photo>()) {
                            if (!photo.isSelected) continue
                            val file = File(photo.uri.path ?: "")
                            if (file.exists()) {
                                // The hash is recomputed here from the file as it is on disk now.
                                val hash = withContext(Dispatchers.IO) { computeFileHash(file) }
                                lastBackupHash = hash
                                val exifDate = getExifDate(file)
                                newFiles.add(UploadedFileEntity(
                                    filePath = file.absolutePath,
                                    fileName = file.name,
                                    fileSize = file.length(),
                                    fileHash = hash,
                                    exifDate = exifDate,
                                    backupMessageId = messageId
                                ))
                            }
                        }
                        // An empty batch skips the insert.
                        if (newFiles.isNotEmpty()) {
                            db.uploadedFileDao().insertAll(newFiles)
                        }

                        // Mark selected items as backed up in the adapter
                        for (photo in galleryItems.filterIsInstance<GalleryItem.Photo>()) {
                            if (photo.isSelected) {
                                photo.isBackedUp = true
                                photo.isSelected = false
                            }
                        }
                        (binding.recyclerViewGallery.adapter as? GalleryAdapter)?.notifyDataSetChanged()

                        // Cleanup temp files
                        for (photo in galleryItems.filterIsInstance<GalleryItem.Photo>()) {
                            if (photo.isSelected) {
                                val tempFile = File(requireContext().cacheDir, "upload_temp_${File(photo.uri.path ?: "").name}")
                                if (tempFile.exists()) tempFile.delete()
                            }
                        }

                        // Save last backup info
                        lastBackupFileName = File(pendingUploadFilePath ?: "").name

                        // Gather backup stats from newly inserted records
                        val newEntities = db.uploadedFileDao().getRecentUploads(messageId)
                        if (newEntities.isNotEmpty()) {
                            lastBackupType = "All"
                            lastBackupFromDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                                Date(newEntities.minOf { it.backupTimestamp }))
                            lastBackupToDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                                Date(newEntities.maxOf { it.backupTimestamp }))
                            // Bytes to MB; for example, 3145728 bytes gives 3.0.
                            lastBackupSizeMb = newEntities.sumOf { it.fileSize } / (1024.0 * 1024.0)
                        }

                        // Navigate to Info screen
                        uploadDialog?.dismiss()
                        (activity as? androidx.appcompat.app.AppCompatActivity)?.supportFragmentManager?.commit {
                            replace(R.id.fragmentContainer, InfoFragment())
                        }
                        binding.bottomNavigation.selectedItemId = R.id.navigation_info
                    }
                }
                "com.cyridor.app.UPLOAD_ERROR" -> {
                    uploadDialog?.dismiss()
                    val error = intent.getStringExtra("message") ?: "Upload failed"
                    // Any message containing "Cancelled" is shown as a cancellation, not as a
                    // failure.
                    if (error.contains("Cancelled")) {
                        AppToast.show(requireContext(), "Backup cancelled")
                    } else {
                        AppToast.show(requireContext(), "Backup failed — $error", true)
                    }
                }
            }
        }
    }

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

    private fun groupPhotosByDay(photos: List<PhotoData>): MutableList<GalleryItem> {
        val items = mutableListOf<GalleryItem>()
        var sectionIndex = 0
        val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        var lastDate = ""

        for (photo in photos) {
            val dateStr = dateFormat.format(Date(photo.timestamp))
            if (dateStr != lastDate) {
                // The first header gets index 0; each later date change adds one.
                if (lastDate.isNotEmpty()) sectionIndex++
                items.add(GalleryItem.DateHeader(dateStr, sectionIndex))
                lastDate = dateStr
            }
            val isBackedUp = uploadedFiles.contains(File(photo.uri.path ?: "").name)
            items.add(GalleryItem.Photo(photo.uri, sectionIndex, photo.fileSize, photo.isVideo, isBackedUp = isBackedUp))
        }
        return items
    }

    private fun groupPhotosByMonth(photos: List<PhotoData>): MutableList<GalleryItem> {
        val items = mutableListOf<GalleryItem>()
        var sectionIndex = 0
        val monthFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        var lastMonth = ""

        for (photo in photos) {
            val monthStr = monthFormat.format(Date(photo.timestamp))
            if (monthStr != lastMonth) {
                // The same numbering as by day: the first month is section 0.
                if (lastMonth.isNotEmpty()) sectionIndex++
                items.add(GalleryItem.DateHeader(monthStr, sectionIndex))
                lastMonth = monthStr
            }
            val isBackedUp = uploadedFiles.contains(File(photo.uri.path ?: "").name)
            items.add(GalleryItem.Photo(photo.uri, sectionIndex, photo.fileSize, photo.isVideo, isBackedUp = isBackedUp))
        }
        return items
    }

    private fun setupRecyclerView(items: List<GalleryItem>) {
        val spanCount = 4
        binding.recyclerViewGallery.layoutManager = GridLayoutManager(
            requireContext(),
            spanCount
        ).apply {
            // Date headers take the full row, photos one cell
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With 4 spans, a header fills the whole row and each photo takes one cell.
                    return if (items[position] is GalleryItem.DateHeader) spanCount else 1
                }
            }
        }

        // setupRecyclerView runs on every rebuild; this guard keeps spacing from being added again
        // each time.
        if (binding.recyclerViewGallery.itemDecorationCount == 0) {
            // 2 dp in pixels, truncated. At density 2.75 this gives 5 px, not 5.5.
            val spacing = (2 * resources.displayMetrics.density).toInt()
            binding.recyclerViewGallery.addItemDecoration(
                GridSpacingItemDecoration(spanCount, spacing)
            )
        }

        binding.recyclerViewGallery.adapter = GalleryAdapter(
            items = items,
            canSelectMore = { size -> canSelectMore(size.toLong()) },
            onSelectionLimitReached = { showSizeLimitToast() },
            onAlreadyBackedUp = { AppToast.show(requireContext(), "Already backed up") },
            onSelectionChanged = { updateSelectionUI() }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(uploadReceiver)
        _binding = null
    }

    private fun getExifDate(file: File): Long? {
        return try {
            val exif = ExifInterface(file.absolutePath)
            val dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            if (dateStr != null) {
                // EXIF stores local time without a zone, so it is parsed in the device's default
                // time zone. A value that does not match throws ParseException, which the catch
                // turns into null.
                val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
                format.parse(dateStr)?.time
            } else null
        } catch (_: Exception) {
            null
        }
    }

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
        const val INITIAL_LOAD_COUNT = 4000
        const val LOAD_MORE_COUNT = 1000
        const val LOAD_MORE_THRESHOLD = 20
        /**
         * 1800 * 1024 * 1024 bytes, which matches the "1800 MB" shown while selecting.
         */
        const val MAX_SELECTION_BYTES = 1887436800L
    }
}
