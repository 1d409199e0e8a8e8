/*
 * Prepares the progress widgets for the download stage.
 */
package com.cyridor.app.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

fun CyriDorFragment.downloadStarted(
    statusText: TextView, progressBar: ProgressBar, percentText: TextView
) {
    statusText.text = "Downloading..."
    // Determinate with a max of 100, so progress values match the percent text directly.
    progressBar.isIndeterminate = false
    progressBar.max = 100
    progressBar.progress = 0
    percentText.visibility = View.VISIBLE
    percentText.text = "0%"
}
