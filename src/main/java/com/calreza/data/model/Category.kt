/*
 * Models a category as one of two variants, predefined or custom, that both expose the same string
 * id and label.
 */
package com.calreza.data.model

sealed class Category {
    abstract val id: String
    abstract val label: String

    data class Predefined(
        override val id: String,
        override val label: String,
    ) : Category()

    data class Custom(
        override val id: String,
        override val label: String,
    ) : Category()
}
