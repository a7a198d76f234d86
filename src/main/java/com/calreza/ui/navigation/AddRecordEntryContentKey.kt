package com.calreza.ui.navigation

object AddRecordEntryContentKey : (Any) -> Any {
    override fun invoke(value: Any): Any = value.toString() // the library's default content key
}
