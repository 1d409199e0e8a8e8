/*
 * One uploaded backup in backup_entries. An id of 0 lets Room assign the key on insert, and
 * fileType defaults to All, the migration's column default.
 */
package com.cyridor.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "backup_entries")
data class BackupEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tpFileName: String,
    val zipFileHash: String,
    val files: String,
    val uploadedAt: Long,
    val sizeMb: Double,
    val fromDate: String,
    val toDate: String,
    val chatId: String,
    val username: String,
    val messageId: String,
    val fileType: String = "All"
)
