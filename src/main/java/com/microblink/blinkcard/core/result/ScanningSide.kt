package com.microblink.blinkcard.core.result

/**
 * The card side that can be scanned.
 */
enum class ScanningSide {
    /**
     * Representing the first side of the card.
     */
    First,

    /**
     * Representing the second side of the card.
     */
    Second;
}
