package com.calreza.data.storage

/** Bound reference to [VaultStorageImpl.maybeInjectJsonWriteFailure], run before a written file is promoted. */
internal class VaultStorageImplWriteTextClosure(private val receiver: VaultStorageImpl) : () -> Unit {
    override fun invoke() {
        receiver.maybeInjectJsonWriteFailure()
    }
}
