/*
 * License check failure, optionally carrying the underlying exception as its cause.
 */
package com.microblink.blinkcard.core

class RemoteLicenseCheckException : InitializationException {
    constructor(message: String, innerException: Throwable?) : super(message, innerException)

    constructor(message: String) : super(message)
}
