/*
 * Delegates to ZipHelper.unzipWithDuplicateCheck with the zip file, the restore directory and the
 * temporary duplicates directory, and returns its UnzipResult unchanged.
 */
package com.cyridor.app.ui

import com.cyridor.app.util.ZipHelper
import java.io.File

class UnzipWithDuplicateCheckTask(
    private val zipFile: File,
    private val restoreDir: File,
    private val tempDuplicateDir: File,
) {
    suspend fun run(): ZipHelper.UnzipResult = ZipHelper.unzipWithDuplicateCheck(zipFile, restoreDir, tempDuplicateDir)
}
