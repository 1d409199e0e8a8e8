/*
 * Sends an "Updating database..." status to the listener when one is present.
 */
package com.cyridor.app.service

private fun reportUpdatingDatabase(listener: MetadataSyncHelper.SyncProgressListener?) =
    listener?.onStatusUpdate("Updating database...")
