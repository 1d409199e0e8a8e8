/*
 * Packs chosen files into a zip in the app cache directory and unpacks zips into a target
 * directory, reporting outcomes as result objects instead of throwing. createBackupZip names the
 * archive from the earliest and latest modification dates and a short form of the secret password
 * read from SecurePreferences. unzipWithDuplicateCheck writes new entries straight to the output
 * directory and parks clashing ones in a temp directory. The caller then settles those with
 * overwriteDuplicates, keepBothDuplicates or skipDuplicates, passing the same temp directory and
 * reported names. unzipFile instead renames clashes on the spot, and both unzip paths drop
 * directory entries and names that resolve outside the output directory.
 */
package com.cyridor.app.util

import android.content.Context
import android.net.Uri
import com.cyridor.app.data.SecurePreferences
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipHelper {
    
    /**
     * On success only file is set; on failure only error is set, holding text meant for the user.
     */
    data class ZipResult(
        val success: Boolean,
        val file: File? = null,
        val error: String? = null
    )
    
    /**
     * Both lists hold zip entry names, which are paths relative to the output directory and may
     * contain subfolders.
     */
    data class UnzipResult(
        val newFiles: List<String>,
        val duplicateFiles: List<String>,
        val tempDir: File? = null // Temp dir containing duplicates awaiting user decision
    )
    
    /**
     * Each Uri is read through its path as a plain file, so an entry whose path is null or names
     * no existing file is left out of the archive without any error.
     */
    fun createBackupZip(
        context: Context,
        selectedFiles: List<Pair<Uri, Long>>, // (uri, dateModified)
        onProgress: ((Int) -> Unit)? = null
    ): ZipResult {
        /**
         * This guard also keeps min() and max() below from throwing on an empty list.
         */
        if (selectedFiles.isEmpty()) {
            return ZipResult(false, error = "No files selected")
        }
        
        // Short form of the secret password, required for the file name
        val secretPasswordShort = SecurePreferences.getSecretPasswordShort(context)
            ?: return ZipResult(false, error = "Please set a secret password in Settings to secure your backup.")
        
        // Calculate date range
        val dates = selectedFiles.map { it.second }
        val minDate = dates.min()
        val maxDate = dates.max()
        
        /**
         * The pattern gives eight digits per date (day, month, four-digit year), formatted in the
         * device time zone, so the name has the form TP-ddMMyyyy-ddMMyyyy-short.zip.
         */
        val dateFormat = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
        val dateFrom = dateFormat.format(Date(minDate))
        val dateTo = dateFormat.format(Date(maxDate))
        
        // Create zip filename: TP-{dateFrom}-{dateTo}-{secretPasswordShort}.zip
        val zipFileName = "TP-$dateFrom-$dateTo-$secretPasswordShort.zip"
        /**
         * A file of the same name already in the cache is truncated and overwritten.
         */
        val zipFile = File(context.cacheDir, zipFileName)
        
        try {
            var processedFiles = 0
            val totalFiles = selectedFiles.size
            // Holds every entry name written to this archive so far, so each file is checked
            // against all earlier ones.
            val entryNames = mutableSetOf<String>()
            
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
                selectedFiles.forEach { (uri, _) ->
                    processedFiles++
                    val filePath = uri.path ?: return@forEach
                    val file = File(filePath)
                    
                    if (file.exists()) {
                        FileInputStream(file).use { fis ->
                            // Files of the same name from different folders get "-1", "-2", ...
                            // as a zip holds each entry name once.
                            var entryName = file.name
                            var counter = 1
                            // With three files named photo.jpg, the first is stored as photo.jpg,
                            // the second fails the add and becomes photo-1.jpg, and the third
                            // tries photo-1.jpg, fails, then becomes photo-2.jpg.
                            while (!entryNames.add(entryName)) {
                                entryName = file.nameWithoutExtension + "-" + counter++ +
                                    (if (file.extension.isNotEmpty()) ".${file.extension}" else "")
                            }
                            val entry = ZipEntry(entryName)
                            zipOut.putNextEntry(entry)
                            
                            val buffer = ByteArray(8192)
                            var length: Int
                            // read returns -1 once the source file is exhausted; each pass copies
                            // up to 8192 bytes.
                            while (fis.read(buffer).also { length = it } != -1) {
                                zipOut.write(buffer, 0, length)
                            }
                            
                            zipOut.closeEntry()
                        }
                        // Integer percent of the list handled so far, skipped files included: the
                        // third of four gives 300 / 4 = 75. It is not reported for skipped files,
                        // so 100 only appears if the last file exists.
                        onProgress?.invoke((processedFiles * 100) / totalFiles)
                    }
                }
            }
            
            return ZipResult(true, zipFile)
        } catch (e: Exception) {
            // The partly written zip is left in the cache directory.
            return ZipResult(false, error = "Failed to create zip: ${e.message}")
        }
    }
    
    /**
     * Output and temp directories are created if absent; an exception stops extraction but the
     * lists gathered so far are still returned.
     */
    fun unzipWithDuplicateCheck(
        zipFile: File,
        outputDir: File,
        tempDir: File
    ): UnzipResult {
        val newFiles = mutableListOf<String>()
        val duplicateFiles = mutableListOf<String>()
        
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        
        try {
            ZipInputStream(FileInputStream(zipFile)).use { zipIn ->
                var entry: ZipEntry? = zipIn.nextEntry
                
                while (entry != null) {
                    // The relative name is resolved against outputDir and checked, so an entry
                    // like ../x is skipped entirely.
                    if (!entry.isDirectory && isInsideDir(outputDir, File(outputDir, entry.name))) {
                        val fileName = entry.name
                        val existingFile = File(outputDir, fileName)
                        
                        // Whether a file counts as a duplicate is checked at the moment of
                        // extraction, so a name appearing twice in one zip sends its second copy
                        // to the temp dir.
                        if (existingFile.exists()) {
                            // Duplicate found - save to temp dir
                            val tempFile = File(tempDir, fileName)
                            tempFile.parentFile?.mkdirs()
                            FileOutputStream(tempFile).use { fos ->
                                val buffer = ByteArray(8192)
                                var length: Int
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive.
                                while (zipIn.read(buffer).also { length = it } != -1) {
                                    fos.write(buffer, 0, length)
                                }
                            }
                            duplicateFiles.add(fileName)
                        } else {
                            // No duplicate - save directly to output dir
                            val outFile = File(outputDir, fileName)
                            outFile.parentFile?.mkdirs()
                            FileOutputStream(outFile).use { fos ->
                                val buffer = ByteArray(8192)
                                var length: Int
                                while (zipIn.read(buffer).also { length = it } != -1) {
                                    fos.write(buffer, 0, length)
                                }
                            }
                            newFiles.add(fileName)
                        }
                    }
                    
                    // Also skips any unread bytes of entries that were filtered out above.
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
        } catch (e: Exception) {
            // Extraction stops; the files handled so far are still reported
        }
        
        // tempDir is returned even when duplicateFiles is empty.
        return UnzipResult(newFiles, duplicateFiles, tempDir)
    }
    
    /**
     * Each temp copy replaces its counterpart in outputDir and is then deleted; names with no temp
     * file are ignored.
     */
    fun overwriteDuplicates(tempDir: File, outputDir: File, duplicateFiles: List<String>) {
        duplicateFiles.forEach { fileName ->
            val tempFile = File(tempDir, fileName)
            val outFile = File(outputDir, fileName)
            if (tempFile.exists()) {
                tempFile.copyTo(outFile, overwrite = true)
                tempFile.delete()
            }
        }
    }
    
    /**
     * Each duplicate gets the first free numeric suffix, built from its leaf name and placed
     * directly in outputDir.
     */
    fun keepBothDuplicates(tempDir: File, outputDir: File, duplicateFiles: List<String>) {
        duplicateFiles.forEach { fileName ->
            val tempFile = File(tempDir, fileName)
            if (tempFile.exists()) {
                var counter = 1
                var newFileName: String
                var outFile: File
                val baseName = tempFile.nameWithoutExtension
                val extension = tempFile.extension
                
                // If report.pdf and report-1.pdf both exist, this tries report-1.pdf, then settles
                // on report-2.pdf.
                do {
                    newFileName = if (extension.isNotEmpty()) {
                        "$baseName-$counter.$extension"
                    } else {
                        "$baseName-$counter"
                    }
                    outFile = File(outputDir, newFileName)
                    counter++
                } while (outFile.exists())
                
                // The do-while loop has just confirmed outFile is absent, so copying without
                // overwrite does not clash here.
                tempFile.copyTo(outFile, overwrite = false)
                tempFile.delete()
            }
        }
    }
    
    /**
     * Removes the temp directory and everything in it, discarding all parked duplicates.
     */
    fun skipDuplicates(tempDir: File) {
        // Just delete the temp directory
        tempDir.deleteRecursively()
    }
    
    /**
     * Returns the leaf names actually written, in entry order; an exception ends extraction early
     * without reporting it.
     */
    fun unzipFile(zipFile: File, outputDir: File): List<String> {
        val extractedFiles = mutableListOf<String>()
        
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        
        try {
            ZipInputStream(FileInputStream(zipFile)).use { zipIn ->
                var entry: ZipEntry? = zipIn.nextEntry
                
                while (entry != null) {
                    if (!entry.isDirectory && isInsideDir(outputDir, File(outputDir, entry.name))) {
                        var outFile = File(outputDir, entry.name)
                        
                        // A clashing file is renamed with the first free suffix: "-1", or "-2" if
                        // that exists too
                        if (outFile.exists()) {
                            val nameWithoutExt = outFile.nameWithoutExtension
                            val ext = outFile.extension
                            var counter = 1
                            // With data.csv and data-1.csv present, the loop ends on data-2.csv;
                            // counter only grows, so lower suffixes are never retried.
                            while (outFile.exists()) {
                                outFile = if (ext.isNotEmpty()) {
                                    File(outputDir, "$nameWithoutExt-$counter.$ext")
                                } else {
                                    File(outputDir, "$nameWithoutExt-$counter")
                                }
                                counter++
                            }
                        }
                        
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { fos ->
                            val buffer = ByteArray(8192)
                            var length: Int
                            while (zipIn.read(buffer).also { length = it } != -1) {
                                fos.write(buffer, 0, length)
                            }
                        }
                        
                        // The name actually written is returned, which may carry a "-N" suffix.
                        extractedFiles.add(outFile.name)
                    }
                    
                    // Skips unread data of any filtered entry so the next entry starts at the
                    // right offset.
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
        } catch (e: Exception) {
            // Extraction stops; the files extracted so far are still returned
        }
        
        return extractedFiles
    }
    
    // Rejects zip entry names that would resolve outside the target directory
    private fun isInsideDir(dir: File, file: File): Boolean =
        file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
}
