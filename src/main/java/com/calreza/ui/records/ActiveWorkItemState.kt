/*
 * Represents the current work item as either a predefined variant or a custom one, both exposing
 * an id and name.
 */
package com.calreza.ui.records

sealed class ActiveWorkItemState {
    abstract val id: String
    abstract val name: String

    /**
     * The fields map starts empty by default.
     */
    data class Predefined(
        override val id: String,
        override val name: String,
        val fieldLabels: List<String>,
        val fields: Map<String, String> = emptyMap()
    ) : ActiveWorkItemState()

    data class Custom(
        override val id: String,
        override val name: String,
        val details: String = ""
    ) : ActiveWorkItemState()
}
