/*
 * Distance units for odometer readings, each carrying a short display label.
 */
package com.calreza.data.model

enum class OdometerUnit(val label: String) {
    KM("km"),
    MI("mi"),
}
