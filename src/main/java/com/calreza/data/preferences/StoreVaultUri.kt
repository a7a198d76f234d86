/*
 * Edits preferences to store the vault URI under AppPreferencesImpl.Keys.VAULT_URI when one is
 * given.
 */
package com.calreza.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class StoreVaultUri(
    private val uri: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (uri != null) {
            prefs[AppPreferencesImpl.Keys.VAULT_URI] = uri
        } else {
            // A null URI removes the key, so later reads find no vault URI set.
            prefs.remove(AppPreferencesImpl.Keys.VAULT_URI)
        }
    }
}
