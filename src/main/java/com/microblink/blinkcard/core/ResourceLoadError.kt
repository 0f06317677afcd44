/*
 * Pairs a native resource instance name with its load result.
 */
package com.microblink.blinkcard.core

internal data class ResourceLoadError(
    val description: String,
    val loadResult: ResourceLoadResult
)
