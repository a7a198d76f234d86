/*
 * Handles any unmatched entry key by throwing IllegalStateException that names it.
 */
package com.calreza.ui.navigation

object UnknownEntryFallback : (Any) -> Nothing {
    override fun invoke(it: Any): Nothing {
        error("Unknown screen $it")
    }
}
