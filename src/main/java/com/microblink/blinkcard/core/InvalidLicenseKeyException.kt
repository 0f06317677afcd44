/*
 * Raised when the license key is rejected; the caller supplies the message.
 */
package com.microblink.blinkcard.core

class InvalidLicenseKeyException(message: String) : InitializationException(message)
