package com.microblink.blinkcard.core.result

/**
 * Result containing information about payment cards.
 *
 * @property cardNumber Payment card number.
 * @property cardNumberValid Returns true if card number is valid, false otherwise.
 * @property cardNumberPrefix Prefix of the card number.
 * @property cvv CVV (Card Verification Value) - 3 to 4 digits usually located on the back or
 * front of the payment card depending on the card provider.
 * @property expiryDate Expiration date of the payment card.
 * @property fundingType Funding type of the payment card.
 * @property cardCategory Category of the payment card.
 * @property issuerName Name of the issuer of the payment card.
 * @property issuerCountryCode Country code of the issuer of the payment card.
 * @property issuerCountry Country of the issuer of the payment card.
 */
data class CardAccountResult (
    val cardNumber: String,
    val cardNumberValid: Boolean,
    val cardNumberPrefix: String?,
    val cvv: String?,
    val expiryDate: DateResult<String>?,
    val fundingType: String?,
    val cardCategory: String?,
    val issuerName: String?,
    val issuerCountryCode: String?,
    val issuerCountry: String?,
){
    companion object {
        private external fun nativeGetCardNumber(nativeCardAccountResult: Long): String
        private external fun nativeIsCardNumberValid(nativeCardAccountResult: Long): Boolean
        private external fun nativeGetCardNumberPrefix(nativeCardAccountResult: Long): String?
        private external fun nativeGetCvv(nativeCardAccountResult: Long): String?
        private external fun nativeGetExpiryDate(nativeCardAccountResult: Long): Long
        private external fun nativeGetFundingType(nativeCardAccountResult: Long): String?
        private external fun nativeGetCardCategory(nativeCardAccountResult: Long): String?
        private external fun nativeGetIssuerName(nativeCardAccountResult: Long): String?
        private external fun nativeGetIssuerCountryCode(nativeCardAccountResult: Long): String?
        private external fun nativeGetIssuerCountry(nativeCardAccountResult: Long): String?

        internal fun fromScanningResultCardAccountPointer(nativeCardAccountResult: Long): CardAccountResult? {
            // Every getter reads the same native pointer, which must stay valid until this call
            // returns. The card number and its validity flag are always present; the other text
            // fields are null when absent.
            return CardAccountResult(
                nativeGetCardNumber(nativeCardAccountResult),
                nativeIsCardNumberValid(nativeCardAccountResult),
                nativeGetCardNumberPrefix(nativeCardAccountResult),
                nativeGetCvv(nativeCardAccountResult),
                nativeGetExpiryDate(nativeCardAccountResult).takeIf { it != 0L }?.let { DateResult.fromSimpleStringDateResultPointer(it) },
                nativeGetFundingType(nativeCardAccountResult),
                nativeGetCardCategory(nativeCardAccountResult),
                nativeGetIssuerName(nativeCardAccountResult),
                nativeGetIssuerCountryCode(nativeCardAccountResult),
                nativeGetIssuerCountry(nativeCardAccountResult)
            )
        }
    }
}
