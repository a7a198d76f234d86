package com.calreza.ui.navigation

object AppNavGraphAppNavGraphLambdaInlinedEntryProviderDefaultClosure1x1 : (Any) -> Nothing {
    override fun invoke(it: Any): Nothing {
        error("Unknown screen $it")
    }
}
