/*
 * Reports the metadata upload status; with a null listener the call does nothing.
 */
package com.cyridor.app.service

private fun reportUploadStatus(listener: MetadataSyncHelper.SyncProgressListener?) {
    listener?.onStatusUpdate("Uploading metadata...")
}
