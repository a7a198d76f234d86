/*
 * Fixed set of built-in maintenance categories, each pairing a hyphenated string id with a
 * separate key for looking up its label.
 */
package com.calreza.data.model

enum class PredefinedCategory(val id: String, val labelKey: String) {
    OIL_CHANGE("oil-change", "category_oil_change"),
    TIRE("tire-change-rotation", "category_tire"),
    BRAKE("brake-service", "category_brake"),
    BATTERY("battery", "category_battery"),
    INSPECTION("inspection", "category_inspection"),
    FLUID("fluid-top-up", "category_fluid"),
    FILTER("filter-replacement", "category_filter"),
    OTHER("other", "category_other"),
}
