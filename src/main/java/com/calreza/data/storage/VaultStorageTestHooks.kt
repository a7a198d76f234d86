package com.calreza.data.storage

import android.net.Uri

object VaultStorageTestHooks {
    /** When non-null, a vault move fails once this many files have been copied. */
    @JvmField @Volatile
    var failMoveAfterCopiedFiles: Int? = null

    /** Destination of the most recent vault move attempt. */
    @JvmField @Volatile
    var lastAttemptedDestinationUri: Uri? = null

    /** When true, the next JSON write fails after its `.tmp` file has been written. */
    @JvmField @Volatile
    var failNextJsonWriteAfterTempWrite: Boolean = false
}
