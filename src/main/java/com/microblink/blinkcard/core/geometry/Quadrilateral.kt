/*
 * Serializable four-sided shape whose corners are held as Points, from upper left round to lower
 * left.
 */
package com.microblink.blinkcard.core.geometry

import kotlinx.serialization.Serializable

@Serializable
data class Quadrilateral(
    val upperLeft: Point,
    val upperRight: Point,
    val lowerRight: Point,
    val lowerLeft: Point
)
