package com.microblink.blinkcard.core.result.enum_

/**
 * Field extraction status indicates field availability and its extraction result in the end
 * of `BlinkCardRecognizer`'s processing.
 */
enum class FieldExtractionStatus {
    /**
     * Field processing not available for current card type.
     */
    NotAvailable,

    /**
     *  Field processing not requested for this card type.
     */
    NotRequested,

    /**
     * Field not present on the side of the card being currently processed, or it is not detected.
     */
    NotPresent,

    /**
     * Field detected but not processed by the `BlinkCardRecognizer`.
     */
    NotExtracted,

    /**
     * Field detected and processed.
     */
    Extracted;
}
