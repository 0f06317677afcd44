/*
 * Failure with a fixed message for a remotely locked license, constructible only within this
 * module.
 */
package com.microblink.blinkcard.core

class LicenseLockedException internal constructor() : InitializationException("Active license has been remotely locked")
