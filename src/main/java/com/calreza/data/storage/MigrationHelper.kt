package com.calreza.data.storage

import android.util.Log
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "MigrationHelper"

/**
 * Checks the schema version of raw JSON objects before they are decoded.
 *
 * Each migrate*() function:
 * - reads the `schemaVersion` field (absent = 1)
 * - logs a warning for any version other than 1 and returns the data as-is
 *
 * The input object is returned unchanged.
 */
object MigrationHelper {

    fun migrateVehicle(raw: JsonObject): JsonObject {
        val version = raw["schemaVersion"]?.jsonPrimitive?.int ?: 1
        if (version != 1) {
            Log.w(TAG, "Unknown vehicle schemaVersion $version — using as-is")
        }
        return raw
    }

    fun migrateRecord(raw: JsonObject): JsonObject {
        val version = raw["schemaVersion"]?.jsonPrimitive?.int ?: 1
        if (version != 1) {
            Log.w(TAG, "Unknown record schemaVersion $version — using as-is")
        }
        return raw
    }

    fun migrateCategories(raw: JsonObject): JsonObject {
        val version = raw["schemaVersion"]?.jsonPrimitive?.int ?: 1
        if (version != 1) {
            Log.w(TAG, "Unknown categories schemaVersion $version — using as-is")
        }
        return raw
    }
}
