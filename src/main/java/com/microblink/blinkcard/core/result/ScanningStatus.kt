package com.microblink.blinkcard.core.result

/**
 * Indicates the state machine status that was returned with the scanning result
 */
enum class ScanningStatus {
    /**
     * Only one side of the card is expected and we are currently scanning it.
     */
    ScanningSideInProgress,

    /**
     * First side of the card has been successfully scanned.
     */
    SideScanned,

    /**
     * Card is successfully scanned.
     */
    CardScanned,

    /**
     * Card is not scanned - processing is cancelled by the user.
     */
    Cancelled;

}
