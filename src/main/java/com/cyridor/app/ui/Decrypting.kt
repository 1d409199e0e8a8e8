/*
 * Resets the shared progress widgets to zero and labels the decrypting stage.
 */
package com.cyridor.app.ui

import android.widget.ProgressBar
import android.widget.TextView

fun CyriDorFragment.decrypting(statusText: TextView, progressBar: ProgressBar, percentText: TextView) {
    statusText.text = "Decrypting..."
    progressBar.progress = 0
    percentText.text = "0%"
}
