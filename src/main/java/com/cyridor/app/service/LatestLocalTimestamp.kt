/*
 * Reads the newest backup timestamp from the local database.
 */
package com.cyridor.app.service

import com.cyridor.app.data.db.AppDatabase

private suspend fun latestLocalTimestamp(db: AppDatabase): Long {
    // A null result from the DAO becomes 0L.
    return db.backupDao().getLatestTimestamp() ?: 0L
}
