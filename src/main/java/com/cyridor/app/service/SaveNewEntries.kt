/*
 * Stores all the new backup entries through the database's backup DAO in one insertAll call.
 */
package com.cyridor.app.service

import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry

private fun saveNewEntries(db: AppDatabase, newEntries: List<BackupEntry>) {
    db.backupDao().insertAll(newEntries)
}
