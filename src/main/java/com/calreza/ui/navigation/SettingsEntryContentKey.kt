package com.calreza.ui.navigation

object SettingsEntryContentKey : (Any) -> Any {
    override fun invoke(value: Any): Any = value.toString() // the library's default content key
}
