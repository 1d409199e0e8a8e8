/*
 * Runs one file upload as a foreground service. A start intent with a file path launches
 * performUpload on an IO scope, which mirrors TelegramClient's progress flow into a notification
 * and an app-only broadcast while the send runs. When the send returns or fails, the outcome
 * becomes a complete or error notification and a matching broadcast, the local file is deleted,
 * and the service stops itself. The notification's Cancel button re-enters onStartCommand with
 * ACTION_CANCEL, which aborts the client upload and the job before stopping. Both coroutines share
 * serviceScope, which onDestroy cancels.
 */
package com.cyridor.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cyridor.app.MainActivity
import com.cyridor.app.R
import com.cyridor.app.telegram.TelegramClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class UploadService : Service() {

    companion object {
        /**
         * One id for the progress, complete and error notifications, so each one replaces the last
         * in place.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "upload_channel"

        const val ACTION_PROGRESS = "com.cyridor.app.UPLOAD_PROGRESS"
        const val ACTION_COMPLETE = "com.cyridor.app.UPLOAD_COMPLETE"
        const val ACTION_ERROR = "com.cyridor.app.UPLOAD_ERROR"
        /**
         * Unlike the other three actions, this one is never broadcast; the notification's Cancel
         * button sends it to this service as an intent action.
         */
        const val ACTION_CANCEL = "com.cyridor.app.UPLOAD_CANCEL"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_MESSAGE = "message"

        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_CAPTION = "caption"
    }

    /**
     * Assigned in onCreate, which the platform runs before any onStartCommand, so the cancel path
     * can use it.
     */
    lateinit private var notificationManager: NotificationManager
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel the scope or its other
     * children.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the most recently launched upload; this is the job the cancel path cancels.
     */
    private var uploadJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Check if this is a cancel request
        if (intent?.action == ACTION_CANCEL) {
            Log.d("UploadService", "Cancel requested")
            TelegramClient.cancelUpload()
            uploadJob?.cancel()
            notificationManager.cancel(NOTIFICATION_ID)
            broadcastError("Cancelled by user")
            stopSelf()
            return START_NOT_STICKY
        }

        val filePath = intent?.getStringExtra(EXTRA_FILE_PATH)
        // A null intent also lands here, because intent?.getStringExtra yields null.
        if (filePath == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val caption = intent?.getStringExtra(EXTRA_CAPTION) ?: ""

        // Must run before the launch so the service is in the foreground at 0% before any progress
        // arrives.
        startForeground(NOTIFICATION_ID, buildNotification(0))

        // Initialize TelegramClient
        TelegramClient.initialize(this)

        uploadJob = serviceScope.launch {
            performUpload(filePath, caption)
        }

        // If the process is killed, the system does not recreate the service or redeliver the
        // intent.
        return START_NOT_STICKY
    }

    private suspend fun performUpload(filePath: String, caption: String) {
        try {
            // Mirror upload progress into the notification and a broadcast
            val progressJob = serviceScope.launch {
                TelegramClient.uploadProgress.collect { progress ->
                    notificationManager.notify(NOTIFICATION_ID, buildNotification(progress))
                    broadcastProgress(progress)
                }
            }

            Log.d("UploadService", "Starting upload: $filePath")
            val messageId = TelegramClient.sendDocumentToSavedMessages(filePath, caption)
            // Stopped before the final notify, so a late progress value cannot overwrite the
            // complete or error notification.
            progressJob.cancel()

            // Only a positive id counts as success; for example, 0 or -1 takes the failure branch.
            if (messageId > 0) {
                Log.d("UploadService", "Upload complete! messageId=$messageId")
                notificationManager.notify(NOTIFICATION_ID, buildCompleteNotification())
                broadcastComplete(messageId)
                File(filePath).delete()
            } else {
                Log.e("UploadService", "Upload failed")
                notificationManager.notify(NOTIFICATION_ID, buildErrorNotification("Upload failed"))
                broadcastError("Upload failed. Please try again.")
                File(filePath).delete()
            }
        } catch (e: Exception) {
            // A cancel has already cleared the notification and told the screens; only the file
            // is left to delete.
            if (e is kotlinx.coroutines.CancellationException) { File(filePath).delete(); throw e }
            Log.e("UploadService", "Upload error", e)
            notificationManager.notify(NOTIFICATION_ID, buildErrorNotification("Error: ${e.message}"))
            broadcastError("Error: ${e.message}")
            File(filePath).delete()
        }
        // Detached first, so the complete or error notification outlives the stopped service.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun broadcastProgress(progress: Int) {
        val intent = Intent(ACTION_PROGRESS).apply {

            // Sets the target package, so only this app's receivers get the broadcast.
            `package` = packageName
            putExtra(EXTRA_PROGRESS, progress)
        }
        sendBroadcast(intent)
    }

    private fun broadcastComplete(messageId: Long) {
        val intent = Intent(ACTION_COMPLETE).apply {

            `package` = packageName
            putExtra(EXTRA_MESSAGE_ID, messageId)
        }
        sendBroadcast(intent)
    }

    private fun broadcastError(message: String) {
        val intent = Intent(ACTION_ERROR).apply {

            `package` = packageName
            putExtra(EXTRA_MESSAGE, message)
        }
        sendBroadcast(intent)
    }

    /**
     * Low importance shows the upload without sound. Creating a channel whose id already exists is
     * allowed, so repeated onCreate calls do not fail.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Backup Upload",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows backup upload progress"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(progress: Int): Notification {
        val cancelIntent = Intent(this, UploadService::class.java).apply {
            action = ACTION_CANCEL
        }
        // FLAG_IMMUTABLE keeps the sender from changing the intent. Request code 0 and the service
        // target keep it apart from the open-app PendingIntent.
        val cancelPendingIntent = PendingIntent.getService(
            this,
            0,
            cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            1,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Uploading backup")
            .setContentText("$progress% completed")
            .setSmallIcon(R.drawable.ic_backup)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(R.drawable.ic_close, "Cancel", cancelPendingIntent)
            .build()
    }

    /**
     * No progress bar or Cancel action. It is not ongoing and auto-cancels when tapped, so it can
     * be dismissed once the service has detached it.
     */
    private fun buildCompleteNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            1,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Backup complete")
            .setContentText("Your backup has been uploaded successfully")
            .setSmallIcon(R.drawable.ic_backup)
            .setOngoing(false)
            .setContentIntent(openAppPendingIntent)
            .setAutoCancel(true)
            .build()
    }

    /**
     * The text comes straight from the caller. With an exception that has no message, it reads
     * "Error: null".
     */
    private fun buildErrorNotification(error: String): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            1,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Backup failed")
            .setContentText(error)
            .setSmallIcon(R.drawable.ic_backup)
            .setOngoing(false)
            .setContentIntent(openAppPendingIntent)
            .setAutoCancel(true)
            .build()
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops any coroutine still in serviceScope, including a progress collector that was not
        // cancelled on its own path.
        serviceScope.cancel()
    }
}
