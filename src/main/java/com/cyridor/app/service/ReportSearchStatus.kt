/*
 * Reports the cloud metadata search status; a null listener means nothing is sent.
 */
package com.cyridor.app.service

private fun reportSearchStatus(listener: MetadataSyncHelper.SyncProgressListener?) {
    listener?.onStatusUpdate("Searching cloud for metadata...")
}
