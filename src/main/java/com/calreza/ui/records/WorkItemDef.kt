/*
 * Pairs a work item's id and name with its list of field labels.
 */
package com.calreza.ui.records

data class WorkItemDef(val id: String, val name: String, val fieldLabels: List<String>)
