/*
 * Returns the result of the backup DAO's getAll query, reaching the database through the
 * fragment's context.
 */
package com.cyridor.app.ui

import com.cyridor.app.data.db.AppDatabase
import com.cyridor.app.data.db.BackupEntry

class LoadBackupEntries(
    private val fragment: CyriDorFragment,
) {
    suspend fun run(): List<BackupEntry> = AppDatabase.getInstance(fragment.requireContext()).backupDao().getAll()
}
