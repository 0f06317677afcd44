package com.microblink.blinkcard.core

/**
 * Thrown when SDK initialization fails. Subclasses reflect exact cause of error.
 */
sealed class InitializationException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
