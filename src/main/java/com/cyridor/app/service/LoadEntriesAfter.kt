/*
 * Fetches local backup entries from the DAO's getAfter query, using lastSyncTimestamp as the
 * cutoff.
 */
package com.cyridor.app.service

import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry

private suspend fun loadEntriesAfter(db: AppDatabase, lastSyncTimestamp: Long): List<BackupEntry> {
    return db.backupDao().getAfter(lastSyncTimestamp)
}
