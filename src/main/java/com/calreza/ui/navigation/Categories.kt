/*
 * Argument-free serializable navigation key; as an object, every navigation to it shares one
 * instance.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
object Categories : NavKey
