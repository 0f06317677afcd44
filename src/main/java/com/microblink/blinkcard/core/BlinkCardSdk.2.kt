package com.microblink.blinkcard.core

/**
 * Log tag for messages written from this file.
 */
private const val TAG = "BlinkCardSdk"
