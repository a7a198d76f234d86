/*
 * Sends one record detail effect for an attachment: the image viewer route for an image with a
 * content URI, otherwise a view intent wrapping a shareable URI for the stored file.
 */
package com.calreza.ui.records

import com.calreza.CalrezaApplication
import com.calreza.data.model.AttachmentMeta
import com.calreza.util.FileProviderHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Images open in the in-app viewer; other files are handed to an external app.
 */
internal class OpenRecordAttachment(
    private val meta: AttachmentMeta,
    private val viewModel: RecordDetailViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An image with no content URI falls through to the file path below.
        if (meta.isImage && meta.contentUri != null) {
            viewModel._effects.send(RecordDetailEffect.NavigateToImageViewer(meta.contentUri.toString()))
            return
        }

        // If the file or its shareable URI cannot be resolved, the call returns without sending
        // any effect.
        val docFile = viewModel.recordRepo.resolveAttachmentDocumentFile(
            meta.vehicleId, meta.recordId, meta.filename
        ) ?: return

        val ctx = viewModel.getApplication<CalrezaApplication>().applicationContext
        val uri = FileProviderHelper.getShareableUri(ctx, docFile, meta.filename) ?: return
        val mime = FileProviderHelper.guessMimeType(meta.filename)
        val intent = FileProviderHelper.buildViewIntent(uri, mime)
        viewModel._effects.send(RecordDetailEffect.OpenFileIntent(intent))
    }
}
