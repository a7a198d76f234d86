package com.calreza.ui.navigation

import androidx.navigation3.runtime.defaultContentKey

object AppNavGraphAppNavGraphLambdaInlinedEntryDefaultClosure1x3x3 : (Any) -> Any {
    override fun invoke(value: Any): Any = defaultContentKey(value)
}
