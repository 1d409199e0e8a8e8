/*
 * Shows the stored backups in a list and lets the user restore one. onViewCreated creates the
 * download notification channel, wires the list and the refresh controls, loads the entries off
 * the main thread, and registers a receiver so that an upload-complete broadcast reloads the list.
 * onDestroyView unregisters that receiver and drops the binding. Tapping an entry runs either a
 * demo download or a real one; the real one first checks the stored secret password, then shows a
 * non-cancelable progress dialog and an ongoing notification and hands both to a coroutine tied to
 * the view lifecycle.
 */
package com.cyridor.app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.cyridor.app.MainActivity
import com.cyridor.app.R
import com.cyridor.app.adapter.BackupEntryAdapter
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.databinding.FragmentCyridorBinding
import com.cyridor.app.demo.DemoHelper
import com.cyridor.app.util.AppToast


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CyriDorFragment : Fragment() {

    companion object {
        /**
         * Every download notification post and cancel in this class uses this one id, so each
         * update replaces the previous one. Internal visibility lets other code in the module
         * reach it.
         */
        internal const val DOWNLOAD_NOTIFICATION_ID = 2001
        /**
         * Must match the channel created in createDownloadNotificationChannel before
         * updateNotification posts to it.
         */
        private const val DOWNLOAD_CHANNEL_ID = "download_channel"
    }

    private var _binding: FragmentCyridorBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it after _binding is set to null
     * throws.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in setupRecyclerView, which onViewCreated calls before loadBackups submits entries
     * into it.
     */
    private lateinit var adapter: BackupEntryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCyridorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The channel must exist before any download posts a notification; creating it again with
        // the same id on later view creations does not add a second channel.
        createDownloadNotificationChannel()
        setupRecyclerView()
        setupClickListeners()
        // Must come after setupRecyclerView, because a non-empty result is submitted to the
        // adapter.
        loadBackups()

        val filter = IntentFilter("com.cyridor.app.UPLOAD_COMPLETE")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The matching
        // unregister is in onDestroyView, so each view lifetime registers once.
        ContextCompat.registerReceiver(requireContext(), uploadCompleteReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun setupRecyclerView() {
        // Each row click starts the download flow for that row's entry.
        adapter = BackupEntryAdapter { entry -> downloadBackupEntry(entry) }
        binding.recyclerViewBackups.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerViewBackups.adapter = adapter
    }

    private fun setupClickListeners() {
        binding.swipeRefresh.setOnRefreshListener {
            loadBackups()
            // loadBackups only launches a coroutine, so the spinner is cleared as soon as the load
            // starts.
            binding.swipeRefresh.isRefreshing = false
        }
        binding.btnRefresh.setOnClickListener { loadBackups() }
    }

    private fun loadBackups() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The entries are read on the IO dispatcher, and the rest of the block resumes on the
            // main thread so it can touch views. The coroutine is cancelled together with the view
            // lifecycle.
            val entries = withContext(Dispatchers.IO) { LoadBackupEntries(this@CyriDorFragment).run() }

            if (entries.isEmpty()) {
                binding.emptyState.visibility = View.VISIBLE
                binding.recyclerViewBackups.visibility = View.GONE
                binding.tvTotalSize.text = "0 MB"
                AppToast.show(requireContext(), "No backups found")
            } else {
                binding.emptyState.visibility = View.GONE
                binding.recyclerViewBackups.visibility = View.VISIBLE
                adapter.submitList(entries)
                // For example, entries of 600 and 700 MB sum to 1300, which is at least 1024, so
                // 1300 / 1024.0 = 1.27 is shown as "1.3 GB". A 512.4 MB total is shown as "512.4
                // MB".
                val totalSizeMb = entries.sumOf { it.sizeMb }
                binding.tvTotalSize.text = if (totalSizeMb >= 1024) {
                    "%.1f GB".format(totalSizeMb / 1024.0)
                } else {
                    "%.1f MB".format(totalSizeMb)
                }
                AppToast.show(requireContext(), "${entries.size} backups loaded")
            }
        }
    }

    private fun downloadBackupEntry(entry: BackupEntry) {
        // Demo mode skips the password checks and the system notification entirely.
        if (DemoHelper.isDemoMode(requireContext())) {
            performDemoDownload(entry)
            return
        }

        val secretHash = SecurePreferences.getSecretPasswordHash(requireContext())
        // With no stored secret hash, there is nothing to pass to the restore, so the flow stops
        // with a hint.
        if (secretHash == null) {
            AppToast.show(requireContext(), "Set a secret password in Settings first")
            return
        }

        val currentSecretShort = SecurePreferences.getSecretPasswordShort(requireContext()) ?: ""
        // The backup's file name must contain the short form of the current secret. A backup whose
        // name does not contain it is rejected here, before any dialog opens.
        if (!entry.tpFileName.contains(currentSecretShort)) {
            AppToast.show(
                requireContext(),
                "Secret password mismatch. Cannot decrypt this backup.",
                true
            )
            return
        }

        // The parent is null because the inflated view goes into a dialog, not into this
        // fragment's hierarchy.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_upload_progress, null)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val progressPercent = dialogView.findViewById<TextView>(R.id.tvProgressPercent)
        val progressStatus = dialogView.findViewById<TextView>(R.id.tvProgressStatus)

        progressStatus.text = "Searching for backup file..."
        progressBar.isIndeterminate = true
        progressPercent.visibility = View.GONE

        // Declared as a var so that the Cancel handler, built before the job exists, can read the
        // job assigned below.
        var downloadJob: Job? = null
        val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The dialog is non-cancelable, so a back press or an outside tap cannot close it. Only
        // the Cancel button or the download code can dismiss it.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton("Cancel") { _, _ ->
                downloadJob?.cancel()
                notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID)
                AppToast.show(requireContext(), "Download cancelled")
            }
            .create()
        dialog.show()

        // The notification starts out indeterminate, before the search for the file begins.
        updateNotification(notificationManager, "Downloading backup...", 0, true)

        downloadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val fileName = entry.tpFileName
                withContext(Dispatchers.Main) {
                    progressStatus.text = "Searching for $fileName..."
                }
                // downloadBackupEntry owns the dialog, progress views and notification updates after
                // this point.
                downloadBackupEntry(entry, this@CyriDorFragment, notificationManager, progressStatus, dialog, progressBar, progressPercent, secretHash)
            } catch (e: Exception) {
                // Any exception thrown by the restore closes the dialog, clears the notification
                // and shows a long toast.
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID)
                    AppToast.show(
                        requireContext(),
                        "Download failed. Please try again.",
                        true
                    )
                }
            }
        }
    }

    private fun performDemoDownload(entry: BackupEntry) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_upload_progress, null)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val progressPercent = dialogView.findViewById<TextView>(R.id.tvProgressPercent)
        val progressStatus = dialogView.findViewById<TextView>(R.id.tvProgressStatus)

        progressStatus.text = "Searching for backup file..."
        // Unlike the real download, the demo uses a determinate 0–100 bar from the start.
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = 0
        progressPercent.text = "0%"

        var downloadJob: Job? = null
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton("Cancel") { _, _ ->
                downloadJob?.cancel(); AppToast.show(requireContext(), "Download cancelled")
            }
            .create()
        dialog.show()

        downloadJob = viewLifecycleOwner.lifecycleScope.launch {
            // The demo job receives the progress views and the dialog. Cancelling it is done
            // through downloadJob from the Cancel button.
            DemoDownloadJob(entry, progressBar, progressPercent, progressStatus, dialog, this@CyriDorFragment).run()
        }
    }

    private fun createDownloadNotificationChannel() {
        val channel = NotificationChannel(
            DOWNLOAD_CHANNEL_ID, "Backup Download",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Shows backup download progress"; setShowBadge(false) }
        val nm = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * With the default ongoing of true, the user cannot swipe the notification away; pass false
     * for a final state that they can dismiss.
     */
    internal fun updateNotification(
        notificationManager: NotificationManager,
        text: String,
        progress: Int,
        indeterminate: Boolean,
        ongoing: Boolean = true
    ) {
        // Tap notification to open app
        val openIntent = Intent(requireContext(), MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking another
            // copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingOpen = PendingIntent.getActivity(
            requireContext(), 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // progress is a percentage out of 100 and is ignored while indeterminate is true.
        // setOnlyAlertOnce keeps repeated updates under the same id from alerting again.
        val notification = NotificationCompat.Builder(requireContext(), DOWNLOAD_CHANNEL_ID)
            .setContentTitle("Restoring backup")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_cloud_done)
            .setProgress(100, progress, indeterminate)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingOpen)
            .build()
        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification)
    }

    private val uploadCompleteReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            // The action is checked again even though the filter admits only this one.
            if (intent?.action == "com.cyridor.app.UPLOAD_COMPLETE") loadBackups()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs before _binding is cleared, so a later broadcast can no longer call
        // loadBackups against a null binding.
        requireContext().unregisterReceiver(uploadCompleteReceiver)
        _binding = null
    }
}
