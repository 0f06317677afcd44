/*
 * Resource load outcomes; declaration order matches the native integer codes used as indices.
 */
package com.microblink.blinkcard.core

internal enum class ResourceLoadResult {
    Ok,
    MissingFile,
    InvalidFile,
    InvalidLicense
}
