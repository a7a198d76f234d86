/*
 * Argument-free navigation key; because it is an object, every entry for it shares one
 * serializable instance.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
object ReportBug : NavKey
