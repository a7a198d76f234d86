/*
 * Turns an id string into a VehicleDetail through a plain function type.
 */
package com.calreza.ui.navigation

internal object VehicleDetailFactory : (String) -> VehicleDetail {
    override fun invoke(id: String): VehicleDetail = VehicleDetail(id)
}
