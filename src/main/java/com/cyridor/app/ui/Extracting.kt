/*
 * Marks the extracting stage by setting the progress bar and its label to a fixed 75%.
 */
package com.cyridor.app.ui

import android.widget.ProgressBar
import android.widget.TextView

fun CyriDorFragment.extracting(statusText: TextView, progressBar: ProgressBar, percentText: TextView) {
    statusText.text = "Extracting files..."
    progressBar.progress = 75
    percentText.text = "75%"
}
