/*
 * Turns resource hash-check results into a readable message, one line per asset.
 */
package com.microblink.blinkcard.core

import com.microblink.blinkcard.core.resources.ResourceCheckResult

internal object ErrorDescriber {

    internal fun describeCorruptedAssets(corruptedAssets: List<ResourceCheckResult>): String {
        val msg = StringBuilder()

        // Each entry becomes "<fileName> expected hash is '<expected>', but actual is '<actual>'"
        // and a newline. An empty list gives an empty string.
        corruptedAssets.forEach {
            msg.apply {
                append(it.fileName)
                append(" expected hash is '")
                append(it.expectedHash)
                append("', but actual is '")
                append(it.actualHash)
                append("'\n")
            }
        }

        return msg.toString()
    }
}
