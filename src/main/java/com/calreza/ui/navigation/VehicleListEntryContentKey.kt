package com.calreza.ui.navigation

object VehicleListEntryContentKey : (Any) -> Any {
    override fun invoke(value: Any): Any = value.toString() // the library's default content key
}
