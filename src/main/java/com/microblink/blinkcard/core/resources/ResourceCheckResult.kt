/*
 * Pairs a file's expected and actual hash; ok is true only when the two strings are equal.
 */
package com.microblink.blinkcard.core.resources

data class ResourceCheckResult(
    val fileName: String,
    val expectedHash: String,
    val actualHash: String,
) {

    val ok: Boolean
        get() = expectedHash == actualHash

}
