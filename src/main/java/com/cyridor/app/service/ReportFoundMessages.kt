/*
 * Announces how many metadata messages were found, then resets progress against that total.
 */
package com.cyridor.app.service

import org.drinkless.tdlib.TdApi

private fun reportFoundMessages(
    listener: MetadataSyncHelper.SyncProgressListener?,
    messages: List<TdApi.Message>,
) = listener?.let {
    it.onStatusUpdate("Found ${messages.size} metadata file(s)")
    // With three messages, progress starts at 0 of 3.
    it.onProgressUpdate(0, messages.size)
}
