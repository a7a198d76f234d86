package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 新增車輛頁面的路由。
 */
@Serializable
object AddVehicle : NavKey
