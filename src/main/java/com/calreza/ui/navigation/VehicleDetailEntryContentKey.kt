package com.calreza.ui.navigation

object VehicleDetailEntryContentKey : (Any) -> Any {
    override fun invoke(value: Any): Any = value.toString() // the library's default content key
}
