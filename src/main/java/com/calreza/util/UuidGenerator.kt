package com.calreza.util

import java.util.UUID

/**
 * Generates a random UUID v4 string (lowercase, no braces).
 */
object UuidGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
