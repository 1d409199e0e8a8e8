/*
 * Reports a download status that names the document's file, and is skipped when there is no
 * listener.
 */
package com.cyridor.app.service

import org.drinkless.tdlib.TdApi

private fun reportDownloading(
    listener: MetadataSyncHelper.SyncProgressListener?,
    content: TdApi.MessageDocument,
) = listener?.onStatusUpdate("Downloading ${content.document.fileName}...")
