package com.calreza.ui.navigation

internal object AppNavGraphToNavKeyClosure4 : (String) -> AddRecord {
    override fun invoke(id: String): AddRecord = AddRecord(id)
}
