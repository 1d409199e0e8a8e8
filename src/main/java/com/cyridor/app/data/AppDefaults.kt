/*
 * Seeds and reads the backup source and restore location paths in the plain shared preferences
 * file. initializeOnFirstRun writes both paths, each under a value key and a display key, once,
 * guarded by a flag. The getters read only the display keys and fall back to the same DCIM-based
 * paths when a key is absent.
 */
package com.cyridor.app.data

import android.content.Context
import android.os.Environment
import java.io.File

object AppDefaults {

    private const val PREFS_NAME = "cyridor_prefs"
    private const val KEY_FIRST_RUN = "first_run_complete"

    fun initializeOnFirstRun(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The flag is committed in the same edit as the paths, so every later call returns here
        // and leaves the stored paths as they are.
        if (prefs.getBoolean(KEY_FIRST_RUN, false)) return

        val cameraFolder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "Camera"
        )
        val dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

        // Prefers DCIM/Camera when it exists; on a device with no Camera folder, the source
        // becomes the DCIM directory itself.
        val defaultBackupSource = if (cameraFolder.exists()) {
            cameraFolder.absolutePath
        } else {
            dcimFolder.absolutePath
        }

        val cyridorFolder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "CyriDor"
        )
        // The result of mkdirs is not checked, so the path below is stored whether or not the
        // folder could be created.
        if (!cyridorFolder.exists()) {
            cyridorFolder.mkdirs()
        }
        val defaultRestoreLocation = cyridorFolder.absolutePath

        prefs.edit()
            .putString("backup_source", defaultBackupSource)
            .putString("backup_source_display", defaultBackupSource)
            .putString("restore_location", defaultRestoreLocation)
            .putString("restore_location_display", defaultRestoreLocation)
            .putBoolean(KEY_FIRST_RUN, true)
            .apply()
    }

    /**
     * Reads the display key, not backup_source, and returns DCIM when nothing is stored, for
     * example before first-run setup.
     */
    fun getBackupSourcePath(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        return prefs.getString("backup_source_display", dcimFolder.absolutePath)
            ?: dcimFolder.absolutePath
    }

    fun getRestoreLocationPath(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cyridorFolder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "CyriDor"
        )
        // Falls back to DCIM/CyriDor, the same path first run stores.
        return prefs.getString(
            "restore_location_display",
            cyridorFolder.absolutePath
        ) ?: cyridorFolder.absolutePath
    }
}
