package com.calreza.ui.navigation

internal object AppNavGraphToNavKeyClosure2 : (String) -> EditVehicle {
    override fun invoke(id: String): EditVehicle = EditVehicle(id)
}
