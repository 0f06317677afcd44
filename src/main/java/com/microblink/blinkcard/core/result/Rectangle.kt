/*
 * Serializable rectangle holding x and y coordinates plus float width and height.
 */
package com.microblink.blinkcard.core.result

import kotlinx.serialization.Serializable

@Serializable
data class Rectangle(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
