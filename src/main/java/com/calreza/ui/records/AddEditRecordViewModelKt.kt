/*
 * Holds a fixed, ordered list of work item definitions, each with a hyphenated key, a display
 * title and a list of extra field labels.
 */
package com.calreza.ui.records

/**
 * The list keeps the declared order, and tire change and inspection have empty field lists.
 */
val PREDEFINED_WORK_ITEMS = listOf(
    WorkItemDef("oil-change",         "Oil Change",          listOf("Brand", "Viscosity (e.g. 5W-30)")),
    WorkItemDef("tire-change-rotation", "Tire Change / Rotation", emptyList()),
    WorkItemDef("brake-service",      "Brake Service",       listOf("Brand")),
    WorkItemDef("battery",            "Battery",             listOf("Brand", "Capacity")),
    WorkItemDef("inspection",         "Inspection",          emptyList()),
    WorkItemDef("fluid-top-up",       "Fluid Top-up",        listOf("Type")),
    WorkItemDef("filter-replacement", "Filter Replacement",  listOf("Brand", "Part Number")),
)
