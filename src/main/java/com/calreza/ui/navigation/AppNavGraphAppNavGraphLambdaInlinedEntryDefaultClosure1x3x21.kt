package com.calreza.ui.navigation

object AppNavGraphAppNavGraphLambdaInlinedEntryDefaultClosure1x3x21 : (Any) -> Any {
    override fun invoke(value: Any): Any = value.toString() // the library's default content key
}
