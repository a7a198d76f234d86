package com.calreza.data.repository

import com.calreza.data.model.Vehicle
import com.calreza.domain.model.VehicleWithMeta
import kotlinx.coroutines.flow.Flow

/**
 * 차량 저장소 인터페이스
 */
interface VehicleRepository {
    
    /**
     * 모든 차량 조회 (Flow)
     */
    fun observeVehicles(): Flow<List<VehicleWithMeta>>

    /**
     * ID로 차량 조회 (Flow)
     */
    fun observeVehicle(id: String): Flow<Result<Vehicle?>>

    /**
     * ID로 차량 조회 (Suspend)
     */
    suspend fun getVehicle(id: String): Vehicle?

    /**
     * 차량 저장
     */
    suspend fun saveVehicle(vehicle: Vehicle)

    /**
     * 차량 삭제
     */
    suspend fun deleteVehicle(id: String)

    /**
     * ID 중복 확인
     */
    suspend fun vehicleIdExists(id: String): Boolean

    /**
     * 최신 데이터 강제 새로고침
     */
    suspend fun refresh()
}
