/*
 * Lists the actions a record detail screen can raise, as singleton objects except OpenAttachment,
 * which carries attachment metadata.
 */
package com.calreza.ui.records

import com.calreza.data.model.AttachmentMeta

sealed class RecordDetailEvent {
    object EditRecord : RecordDetailEvent()
    object RequestDelete : RecordDetailEvent()
    object ConfirmDelete : RecordDetailEvent()
    object DismissDeleteConfirm : RecordDetailEvent()
    object DismissError : RecordDetailEvent()
    object BlockedWriteAttempted : RecordDetailEvent()
    object DismissPaywallSheet : RecordDetailEvent()
    /**
     * The only event that carries data: the metadata of the attachment to open.
     */
    data class OpenAttachment(val meta: AttachmentMeta) : RecordDetailEvent()
}
