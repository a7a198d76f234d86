package com.calreza.ui.navigation

internal object AppNavGraphToNavKeyClosure3 : (String) -> VehicleDetail {
    override fun invoke(id: String): VehicleDetail = VehicleDetail(id)
}
