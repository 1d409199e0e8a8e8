/*
 * Shows a text toast near the bottom of the screen, centered horizontally, for a short or long
 * duration.
 */
package com.cyridor.app.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast

object AppToast {
    fun show(context: Context, message: String, longDuration: Boolean = false) {
        Toast.makeText(context, message, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
            // The y offset of 200 pixels lifts the toast above the bottom edge, and the x offset
            // of 0 keeps it centered.
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 200)
            show()
        }
    }
}
