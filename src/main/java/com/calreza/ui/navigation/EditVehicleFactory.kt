/*
 * Turns an id string into an EditVehicle through a plain function type.
 */
package com.calreza.ui.navigation

internal object EditVehicleFactory : (String) -> EditVehicle {
    override fun invoke(id: String): EditVehicle = EditVehicle(id)
}
