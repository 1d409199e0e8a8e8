/*
 * Sends a "Decrypting..." status to the listener, or does nothing when it is null.
 */
package com.cyridor.app.service

private fun reportDecrypting(listener: MetadataSyncHelper.SyncProgressListener?) =
    listener?.onStatusUpdate("Decrypting...")
