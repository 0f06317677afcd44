package com.microblink.blinkcard.core.result

import com.microblink.blinkcard.core.result.enum_.FieldExtractionStatus
import com.microblink.blinkcard.core.result.enum_.ImageExtractionStatus
import kotlinx.serialization.Serializable

/**
 * Result completeness and extraction status info of a card scan.
 *
 * @param scanningStatus The status of the card scan.
 * @param cardNumberExtractionStatus The status of card number extraction.
 * @param cardNumberPrefixExtractionStatus The status of card number prefix extraction.
 * @param expiryDateExtractionStatus The status of card expiry date extraction.
 * @param cardholderNameExtractionStatus The status of cardholder name extraction.
 * @param cvvExtractionStatus The status of card verification value extraction.
 * @param ibanExtractionStatus The status of IBAN extraction.
 * @param cardImageExtractionStatus The status of card image extraction.
 */
@Serializable
data class ResultCompleteness(
    val scanningStatus: ScanningStatus,
    val cardNumberExtractionStatus: FieldExtractionStatus,
    val cardNumberPrefixExtractionStatus: FieldExtractionStatus,
    val expiryDateExtractionStatus: FieldExtractionStatus,
    val cardholderNameExtractionStatus: FieldExtractionStatus,
    val cvvExtractionStatus: FieldExtractionStatus,
    val ibanExtractionStatus: FieldExtractionStatus,
    val cardImageExtractionStatus: ImageExtractionStatus
) {
    /**
     * Flag that indicates if the card has been scanned.
     */
    val isComplete: Boolean
        get() = scanningStatus == ScanningStatus.CardScanned
}
