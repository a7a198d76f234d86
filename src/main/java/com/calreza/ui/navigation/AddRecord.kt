package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 新增紀錄頁面的路由。
 *
 * @param vehicleId 紀錄所屬車輛的唯一識別碼。
 */
@Serializable
data class AddRecord(val vehicleId: String) : NavKey
