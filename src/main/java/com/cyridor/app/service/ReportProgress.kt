/*
 * Sends the shared counter's current value and the total message count as progress, reading the
 * counter without changing it.
 */
package com.cyridor.app.service

import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.TdApi

private fun reportProgress(
    listener: MetadataSyncHelper.SyncProgressListener?,
    processedCount: Ref.IntRef,
    messages: List<TdApi.Message>,
) = listener?.onProgressUpdate(processedCount.element, messages.size)
