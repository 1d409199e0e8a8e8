/*
 * Room queries over backup_entries: listing newest first, lookup and delete by id, and reads of
 * rows newer than a timestamp. getLatestTimestamp can supply that timestamp. Inserts replace a row
 * that has the same primary key.
 */
package com.cyridor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BackupDao {

    @Query("SELECT * FROM backup_entries ORDER BY uploadedAt DESC")
    fun getAll(): List<BackupEntry>

    @Query("SELECT * FROM backup_entries WHERE id = :id")
    fun getById(id: Long): BackupEntry?

    @Query("SELECT * FROM backup_entries WHERE uploadedAt > :afterTimestamp ORDER BY uploadedAt ASC")
    fun getAfter(afterTimestamp: Long): List<BackupEntry>

    /**
     * Returns null when the table is empty, because MAX over no rows is NULL.
     */
    @Query("SELECT MAX(uploadedAt) FROM backup_entries")
    fun getLatestTimestamp(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: BackupEntry): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entries: List<BackupEntry>)

    @Query("DELETE FROM backup_entries WHERE id = :id")
    fun deleteById(id: Long)
}
