/*
 * Passes each value of TelegramClient.downloadProgress to a ProgressFlowCollector that holds the
 * fragment, the notification manager and the progress views. run suspends until that flow
 * completes or the calling coroutine is cancelled.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import android.widget.ProgressBar
import android.widget.TextView
import com.cyridor.app.telegram.TelegramClient

class DownloadProgressJob(
    private val fragment: CyriDorFragment,
    private val notificationManager: NotificationManager,
    private val progressBar: ProgressBar,
    private val percentText: TextView,
) {
    suspend fun run() {
        TelegramClient.downloadProgress.collect(ProgressFlowCollector(fragment, notificationManager, progressBar, percentText))
    }
}
