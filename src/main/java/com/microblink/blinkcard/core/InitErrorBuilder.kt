/*
 * Converts a native initialization-error handle into an SdkInitError value. fromNativeLoadError
 * asks the native side what kind of error the handle holds. It then builds the matching Kotlin
 * value with the helper for that kind and releases the handle. The handle has to stay valid until
 * every native getter has run, so the release comes only after the result is built.
 */
package com.microblink.blinkcard.core

internal object InitErrorBuilder {
    private external fun nativeGetNumResourceLoadErrorEntries(nativePtr: Long): Long

    private external fun nativeGetResourceLoadEntry(
        nativePtr: Long,
        index: Long,
        loadResult: IntArray
    ): String

    private external fun nativeGetMinRequiredMemory(nativePtr: Long): Long

    private external fun nativeDetermineConcreteError(nativePtr: Long): Long

    private external fun nativeTerminateInitError(nativePtr: Long)

    fun fromNativeLoadError(nativeLoadError: Long): SdkInitError {
        val concreteError = nativeDetermineConcreteError(nativeLoadError)

        // Codes 0, 1 and 2 map to resource-load, memory-reserve and license errors. Any other code
        // throws.
        val initError = when (concreteError) {
            0L -> {
                buildResourceLoadErrors(nativeLoadError)
            }
            1L -> {
                buildMemoryReserveError(nativeLoadError)
            }
            2L -> {
                SdkInitError.LicenseError
            }
            else -> {
                throw IllegalStateException("unhandled concrete error type")
            }
        }

        nativeTerminateInitError(nativeLoadError)

        return initError
    }

    private fun buildMemoryReserveError(nativeLoadError: Long): SdkInitError.MemoryReserveError {
        val minRequiredMemory = nativeGetMinRequiredMemory(nativeLoadError)
        return SdkInitError.MemoryReserveError(minRequiredMemory)
    }

    private fun buildResourceLoadErrors(nativeLoadError: Long): SdkInitError.ResourceLoadErrors {
        val numErrorEntries = nativeGetNumResourceLoadErrorEntries(nativeLoadError)
        val resourceLoadErrors = ArrayList<ResourceLoadError>(numErrorEntries.toInt())

        for (i in 0 until numErrorEntries) {
            // The one-element array is an out-parameter that the native call fills with the load
            // result code.
            val errorResult = IntArray(1)
            val instanceName =
                nativeGetResourceLoadEntry(nativeLoadError, i, errorResult)

            // The code is used as an index into ResourceLoadResult.entries, so the enum's order
            // must match the native numbering. For example, 1 gives MissingFile.
            resourceLoadErrors.add(
                ResourceLoadError(instanceName, ResourceLoadResult.entries[errorResult[0]])
            )
        }

        return SdkInitError.ResourceLoadErrors(resourceLoadErrors)
    }
}
