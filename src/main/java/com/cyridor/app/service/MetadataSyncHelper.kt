/*
 * Keeps backup-entry metadata in step between the local database and encrypted JSON documents in
 * the user's Telegram Saved Messages. syncMetadata compares the newest local uploadedAt with the
 * newest matching remote message and then uploads, downloads or reports nothing to do, while
 * uploadMetadata goes straight to the upload path. performUpload turns entries into JSON, puts its
 * MD5 in the caption, encrypts the file with the secret password hash and sends it.
 * performDownloadMultiple downloads, decrypts and checks each file against that caption hash, then
 * inserts records newer than a cutoff. Listener callbacks are posted on the Main dispatcher.
 */
package com.cyridor.app.service

import android.content.Context
import android.util.Log
import com.cyridor.app.data.SecurePreferences
import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry
import com.cyridor.app.telegram.TelegramClient
import com.cyridor.app.util.CryptoHelper
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi
import org.json.JSONArray
import org.json.JSONObject

object MetadataSyncHelper {

    private const val TAG = "MetadataSyncHelper"
    /**
     * Key in "cyridor_prefs" holding the uploadedAt of the last uploaded entry; performUpload
     * reads it as the lower bound for getAfter and writes it only after a successful send.
     */
    private const val PREF_LAST_METADATA_SYNC = "last_metadata_sync_date"

    /**
     * Every call made to these callbacks in this object runs inside withContext(Dispatchers.Main).
     */
    interface SyncProgressListener {
        fun onStatusUpdate(status: String)
        fun onProgressUpdate(progress: Int, max: Int)
        fun onComplete(result: SyncResult)
    }

    /**
     * The record counts stay 0 unless a send or import actually happened.
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val recordsUploaded: Int = 0,
        val recordsDownloaded: Int = 0
    )

    suspend fun syncMetadata(context: Context, listener: SyncProgressListener? = null): SyncResult {
        val secretHash = SecurePreferences.getSecretPasswordHash(context)
            ?: return SyncResult(false, "Set a secret password first")
        val secretHashShort = SecurePreferences.getSecretPasswordShort(context) ?: ""

        /**
         * Checked once before any database or network work starts.
         */
        if (TelegramClient.isUploading) return SyncResult(false, "An upload is already in progress")

        val db = AppDatabase.getInstance(context)

        try {
            // Get latest local date
            val localLatestDate = withContext(Dispatchers.IO) { db.backupDao().getLatestTimestamp() ?: 0L }

            withContext(Dispatchers.Main) { listener?.onStatusUpdate("Checking cloud metadata...") }

            // Search for metadata files in Saved Messages
            val searchResults = TelegramClient.searchSavedMessages("CyriDor Metadata Sync")
            // Keeps only document messages whose file name has the metadata prefix, the ".json.tp"
            // suffix and the short password hash; the search text matches the first caption line
            // written by performUpload.
            val metadataMessages = searchResults.filter { msg ->
                val content = msg.content
                content is TdApi.MessageDocument &&
                    content.document.fileName.contains(secretHashShort) &&
                    content.document.fileName.startsWith("cyridor_metadata_") &&
                    content.document.fileName.endsWith(".json.tp")
            }
            val latestMsg = metadataMessages.maxByOrNull { it.date }
            // Message dates are in seconds and uploadedAt is in milliseconds, so a message date of
            // 1,000 becomes 1,000,000 before the comparison.
            val remoteLatestDate = (latestMsg?.date?.toLong() ?: 0L) * 1000L

            // Local empty + remote has files → Download
            if (localLatestDate == 0L && metadataMessages.isNotEmpty()) {
                // A cutoff of 0 imports every record from every matching file.
                return performDownloadMultiple(context, metadataMessages, db, secretHash, 0L, listener)
            }

            // Both comparisons are strict, so equal timestamps fall through to "Everything is up
            // to date".
            if (localLatestDate > remoteLatestDate) {
                // Upload
                return performUpload(context, db, secretHash, secretHashShort, listener)
            } else if (remoteLatestDate > localLatestDate) {
                // Download only newer ones
                val filesToDownload = metadataMessages.filter { it.date > (localLatestDate / 1000L) }
                if (filesToDownload.isEmpty()) return SyncResult(true, "Everything is up to date")
                // The local date is passed on so that records inside each file are filtered again
                // by uploadedAt.
                return performDownloadMultiple(context, filesToDownload, db, secretHash, localLatestDate, listener)
            } else {
                return SyncResult(true, "Everything is up to date")
            }
        } catch (e: Exception) {
            // Any exception from the search, upload or download path ends here as a failed result;
            // the listener gets no status for it.
            Log.e(TAG, "Sync failed", e)
            return SyncResult(false, "Sync failed: ${e.message}")
        }
    }

    /**
     * Same guards as syncMetadata, but it uploads without comparing local and remote dates.
     */
    suspend fun uploadMetadata(context: Context, listener: SyncProgressListener? = null): SyncResult {
        val secretHash = SecurePreferences.getSecretPasswordHash(context)
            ?: return SyncResult(false, "Set a secret password first")
        val secretHashShort = SecurePreferences.getSecretPasswordShort(context) ?: ""

        if (TelegramClient.isUploading) return SyncResult(false, "An upload is already in progress")

        val db = AppDatabase.getInstance(context)
        try {
            return performUpload(context, db, secretHash, secretHashShort, listener)
        } catch (e: Exception) {
            Log.e(TAG, "Upload metadata failed", e)
            return SyncResult(false, "Metadata sync failed: ${e.message}")
        }
    }

    private suspend fun performUpload(
        context: Context, db: AppDatabase, secretHash: String,
        secretHashShort: String, listener: SyncProgressListener?
    ): SyncResult {
        val prefs = context.getSharedPreferences("cyridor_prefs", Context.MODE_PRIVATE)
        // 0 when no upload has ever succeeded.
        val lastSyncDate = prefs.getLong(PREF_LAST_METADATA_SYNC, 0L)

        val entries = withContext(Dispatchers.IO) { db.backupDao().getAfter(lastSyncDate) }
        // With no new entries nothing is written, encrypted or sent.
        if (entries.isEmpty()) return SyncResult(true, "Everything is up to date")

        withContext(Dispatchers.Main) { listener?.onStatusUpdate("Found ${entries.size} new records") }

        // These labels go into both the file name and the caption.
        val sdf = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
        // The date labels come from the first and last entries in the order getAfter
        // returns them.
        val fromDate = sdf.format(Date(entries.first().uploadedAt))
        val toDate = sdf.format(Date(entries.last().uploadedAt))

        val jsonRecords = JSONArray()
        entries.forEach { e ->
            val obj = JSONObject()
            obj.put("id", e.id)
            obj.put("tp_file_name", e.tpFileName)
            obj.put("zip_file_hash", e.zipFileHash)
            obj.put("files", JSONArray(e.files))
            obj.put("uploaded_at", e.uploadedAt)
            obj.put("size_mb", e.sizeMb)
            obj.put("from_date", e.fromDate)
            obj.put("to_date", e.toDate)
            obj.put("chat_id", e.chatId)
            obj.put("username", e.username)
            obj.put("message_id", e.messageId)
            obj.put("file_type", e.fileType)
            jsonRecords.put(obj)
        }
        // The hash is taken over this exact indented text, and the downloader hashes the decrypted
        // text, so the two strings must match byte for byte.
        val jsonString = jsonRecords.toString(2)
        // Each byte becomes two lowercase hex characters, giving a 32-character string.
        val jsonHash = MessageDigest.getInstance("MD5")
            .digest(jsonString.toByteArray())
            .joinToString("") { "%02x".format(it) }

        withContext(Dispatchers.Main) { listener?.onStatusUpdate("Encrypting metadata...") }

        // The prefix and short hash in this name are what syncMetadata filters on when it looks
        // for remote files.
        val fileName = "cyridor_metadata_${fromDate}_${toDate}_${secretHashShort}.json"
        val tempFile = File(context.cacheDir, fileName)
        withContext(Dispatchers.IO) { tempFile.writeText(jsonString) }

        val encryptResult = withContext(Dispatchers.IO) {
            CryptoHelper.encryptFile(tempFile, secretHash, context.cacheDir)
        }
        // The plaintext copy is deleted before the result is checked, so it is removed whether
        // encryption succeeded or not.
        tempFile.delete()
        if (!encryptResult.success) return SyncResult(false, encryptResult.error ?: "Encryption failed")
        // Relies on a successful result always carrying a file.
        val encryptedFile = encryptResult.file!!

        withContext(Dispatchers.Main) { listener?.onStatusUpdate("Uploading metadata...") }

        // The "Hash:" line is the one performDownloadMultiple parses to check the decrypted
        // content.
        val caption = "📂 CyriDor Metadata Sync\n" +
            "🔐 Hash: $jsonHash\n" +
            "📅 From: $fromDate\n" +
            "📅 To: $toDate\n" +
            "📊 Records: ${entries.size}"

        val sentMessageId = TelegramClient.sendDocumentToSavedMessages(encryptedFile.absolutePath, caption)
        encryptedFile.delete()

        // A positive message id counts as sent; otherwise the stored bound stays the same, so the
        // same entries are picked up on the next attempt.
        if (sentMessageId > 0) {
            // The last entry's uploadedAt becomes the lower bound for the next getAfter
            // call.
            prefs.edit().putLong(PREF_LAST_METADATA_SYNC, entries.last().uploadedAt).apply()
            Log.d(TAG, "Metadata sync uploaded ${entries.size} records")
            return SyncResult(true, "Synced ${entries.size} records", recordsUploaded = entries.size)
        } else {
            return SyncResult(false, "Upload failed. Try again later.")
        }
    }

    private suspend fun performDownloadMultiple(
        context: Context, messages: List<TdApi.Message>,
        db: AppDatabase, secretHash: String, localLatestDate: Long,
        listener: SyncProgressListener?
    ): SyncResult {
        withContext(Dispatchers.Main) {
            listener?.onStatusUpdate("Found ${messages.size} metadata files")
            listener?.onProgressUpdate(0, messages.size)
        }

        var totalImported = 0
        var processedCount = 0

        for (msg in messages) {
            // Both callers pass only messages already filtered to MessageDocument content, so the
            // cast holds for them.
            val docContent = msg.content as TdApi.MessageDocument
            // A line such as "🔐 Hash: abc" yields "abc"; a caption without a Hash line skips the
            // message, and it is not counted in the progress.
            val expectedHash = docContent.caption.text.lines()
                .find { it.contains("Hash:") }
                ?.substringAfter("Hash:")?.trim() ?: continue

            withContext(Dispatchers.Main) {
                listener?.onStatusUpdate("Downloading ${docContent.document.fileName}...")
            }

            // A failed download skips this file and moves on to the next.
            val encryptedPath = TelegramClient.downloadFile(docContent.document.document.id) ?: continue
            val encryptedFile = File(encryptedPath)

            withContext(Dispatchers.Main) { listener?.onStatusUpdate("Decrypting metadata...") }

            val decryptResult = withContext(Dispatchers.IO) {
                CryptoHelper.decryptFile(encryptedFile, secretHash, context.cacheDir)
            }
            // A file that cannot be decrypted with this password hash is skipped without stopping
            // the loop.
            if (!decryptResult.success || decryptResult.file == null) continue

            val jsonString = withContext(Dispatchers.IO) { decryptResult.file.readText() }

            // Skip files whose content does not match the hash in the caption
            val actualHash = MessageDigest.getInstance("MD5")
                .digest(jsonString.toByteArray()).joinToString("") { "%02x".format(it) }
            if (actualHash != expectedHash) {
                decryptResult.file.delete()
                continue
            }

            withContext(Dispatchers.Main) { listener?.onStatusUpdate("Importing records...") }

            // Malformed JSON throws here, and the exception reaches the catch in the calling
            // method.
            val json = JSONArray(jsonString)
            val entries = ArrayList<BackupEntry>()
            for (i in 0 until json.length()) {
                val obj = json.getJSONObject(i)
                // getString, getLong and getDouble throw on missing keys; file_type alone is
                // optional and defaults to "All".
                val uploadedAt = obj.getLong("uploaded_at")
                // The cutoff is strict: with localLatestDate 1,000, a record at 1,000 is skipped
                // and one at 1,001 is imported.
                if (uploadedAt > localLatestDate) {
                    entries.add(
                        BackupEntry(
                            tpFileName = obj.getString("tp_file_name"),
                            zipFileHash = obj.getString("zip_file_hash"),
                            files = obj.getString("files"),
                            uploadedAt = uploadedAt,
                            sizeMb = obj.getDouble("size_mb"),
                            fromDate = obj.getString("from_date"),
                            toDate = obj.getString("to_date"),
                            chatId = obj.getString("chat_id"),
                            username = obj.getString("username"),
                            messageId = obj.getString("message_id"),
                            fileType = obj.optString("file_type", "All")
                        )
                    )
                }
            }
            if (entries.isNotEmpty()) {
                // Only non-empty batches reach the database.
                withContext(Dispatchers.IO) { db.backupDao().insertAll(entries) }
            }
            totalImported += entries.size
            decryptResult.file.delete()
            processedCount++
            withContext(Dispatchers.Main) { listener?.onProgressUpdate(processedCount, messages.size) }
        }

        // Success is reported even when every file was skipped; only the message shows whether
        // anything was imported.
        return if (totalImported > 0) {
            SyncResult(true, "Restored $totalImported records from cloud", recordsDownloaded = totalImported)
        } else {
            SyncResult(true, "Everything is up to date")
        }
    }
}
