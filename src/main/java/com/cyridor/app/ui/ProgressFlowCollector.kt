/*
 * Receives integer progress values from a flow, sets the progress bar and percent label on the
 * main thread, and then updates the download notification with the same value.
 */
package com.cyridor.app.ui

import android.app.NotificationManager
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class ProgressFlowCollector(
    private val fragment: CyriDorFragment,
    private val notificationManager: NotificationManager,
    private val progressBar: ProgressBar,
    private val percentText: TextView
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        withContext(Dispatchers.Main) {
            progressBar.progress = value
            percentText.text = "$value%"
        }
        // This runs in the emitter's context after the main-thread switch has returned.
        fragment.updateNotification(notificationManager, "Downloading...", value, false)
    }

}
