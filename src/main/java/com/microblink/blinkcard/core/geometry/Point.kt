/*
 * Serializable integer x/y coordinate, compared by value as a data class.
 */
package com.microblink.blinkcard.core.geometry

import kotlinx.serialization.Serializable

@Serializable
data class Point(
    val x: Int,
    val y: Int
)
