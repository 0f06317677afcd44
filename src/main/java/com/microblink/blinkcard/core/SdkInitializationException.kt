/*
 * Exception whose message is the given SdkInitError's describe text.
 */
package com.microblink.blinkcard.core

class SdkInitializationException(
    reason: SdkInitError
) : InitializationException(reason.describe())
