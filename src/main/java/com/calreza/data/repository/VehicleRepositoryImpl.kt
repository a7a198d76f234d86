package com.calreza.data.repository

/**
 * File-private, so other files in this package cannot reference this tag.
 */
private const val TAG = "VehicleRepository"
