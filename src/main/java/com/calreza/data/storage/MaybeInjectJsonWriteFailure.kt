package com.calreza.data.storage

/** Bound reference to [VaultStorageImpl.maybeInjectJsonWriteFailure], run before a written file is promoted. */
internal class MaybeInjectJsonWriteFailure(private val storage: VaultStorageImpl) : () -> Unit {
    override fun invoke() {
        storage.maybeInjectJsonWriteFailure()
    }
}
