package com.microblink.blinkcard.core.session

/**
 * Thrown or returned when a session whose result has already been read is asked to go on.
 */
class ResultRetrievedException :
    RuntimeException("The result of this session has already been retrieved: start a new session.")
