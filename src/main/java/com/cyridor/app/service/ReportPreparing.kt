/*
 * Reports how many backup entries are being prepared, and is skipped when the listener is null.
 */
package com.cyridor.app.service

import com.cyridor.app.data.db.BackupEntry

private fun reportPreparing(
    listener: MetadataSyncHelper.SyncProgressListener?,
    entries: List<BackupEntry>,
) = listener?.onStatusUpdate("Preparing ${entries.size} records...")
