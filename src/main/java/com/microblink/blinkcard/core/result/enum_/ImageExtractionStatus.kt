package com.microblink.blinkcard.core.result.enum_

/**
 * Image extraction status indicates image availability and its extraction result in the end
 * of `BlinkCardRecognizer`'s processing.
 */
enum class ImageExtractionStatus {
    /**
     * Image extraction not available for current card type.
     */
    NotAvailable,

    /**
     * Image extraction not requested for this card type.
     */
    NotRequested,

    /**
     * Image not extracted by the `BlinkCardRecognizer`.
     */
    NotExtracted,

    /**
     * Image extracted by the `BlinkCardRecognizer`.
     */
    Extracted;
}
