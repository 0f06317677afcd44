package com.microblink.blinkcard.core.session

/**
 * Thrown or returned when a session that has already scanned the whole card is asked to go on.
 */
class ScanAlreadyCompletedException :
    RuntimeException("The scan is already completed: read the result or start a new session.")
