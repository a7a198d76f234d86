package com.calreza.ui.navigation

import androidx.navigation3.runtime.defaultContentKey

object AppNavGraphAppNavGraphLambdaInlinedEntryDefaultClosure1x3x11 : (Any) -> Any {
    override fun invoke(value: Any): Any = defaultContentKey(value)
}
