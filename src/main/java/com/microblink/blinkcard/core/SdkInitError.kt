/*
 * Models SDK initialization failures as sealed cases, each giving its own message through
 * describe, which SdkInitializationException then uses as its text.
 */
package com.microblink.blinkcard.core

/**
 * Errors that may occur during initialization of the SDK
 */
sealed class SdkInitError {
    data object LicenseError : SdkInitError() {
        override fun describe(): String = "The license key doesn't have the rights to unlock the SDK."
    }

    data class MemoryReserveError(val minRequiredMemory: Long) : SdkInitError() {
        /**
         * The message reports minRequiredMemory as a plain byte count.
         */
        override fun describe(): String = "Failed to reserve required amount of memory for processing. Minimum required bytes: $minRequiredMemory"
    }

    internal data class ResourceLoadErrors(val errorEntries: ArrayList<ResourceLoadError>): SdkInitError() {
        override fun describe(): String {
            // Yields a header line, then one newline-terminated line per failed resource with its
            // description and load result name; an empty list yields only the header.
            val builder = StringBuilder("Failed to load required resource files:\n")
            for (e in errorEntries) {
                builder
                    .append(e.description)
                    .append(' ')
                    .append(e.loadResult.name)
                    .append('\n')
            }
            return builder.toString()
        }
    }

    /**
     * Human-readable error description
     */
    abstract fun describe(): String
}
