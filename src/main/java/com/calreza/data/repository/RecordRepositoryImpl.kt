package com.calreza.data.repository

/**
 * Log tag for the record repository, visible only within this file.
 */
private const val TAG = "RecordRepository"
