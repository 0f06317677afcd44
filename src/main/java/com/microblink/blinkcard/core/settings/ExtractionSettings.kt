package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * Settings for manual selection of results to include in the scanning result.
 *
 *
 * In typical scanning scenarios use default values for these settings.
 */
public data class ExtractionSettings(
    /**
     * Extract result proposed as 'International Bank Account Number' if possible.
     */
    public val extractIban: Boolean = true,

    /**
     * Extract result proposed as card expiration date if possible.
     */
    public val extractExpiryDate: Boolean = true,

    /**
     * Extract result proposed as complete or partial card holder name if possible.
     */
    public val extractCardholderName: Boolean = true,

    /**
     * Extract result proposed as the three digit (or four digit in the case of American Express) security code, also known as CVC, CVV, CVV2, CSC, CAV, CAV2, CVE value if possible.
     */
    public val extractCvv: Boolean = true,

    /**
     * Extract partial CC number even when failing Luhn check.
     *
     *
     * Luhn check is digit check used to verify the validity of the CC number.
     */
    public val extractInvalidCardNumber: Boolean = false,
) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Fields are written in declaration order as ints, 1 for true and 0 for false.
     * createFromParcel reads them back in the same order, so adding, removing or reordering a
     * field must change both methods together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (extractIban) 1 else 0)
        dest.writeInt(if (extractExpiryDate) 1 else 0)
        dest.writeInt(if (extractCardholderName) 1 else 0)
        dest.writeInt(if (extractCvv) 1 else 0)
        dest.writeInt(if (extractInvalidCardNumber) 1 else 0)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<ExtractionSettings> = object : Parcelable.Creator<ExtractionSettings> {
            override fun createFromParcel(parcel: Parcel): ExtractionSettings {
                // Any non-zero int reads as true, not just 1.
                val iban = parcel.readInt() != 0
                val expiryDate = parcel.readInt() != 0
                val cardholderName = parcel.readInt() != 0
                val cvv = parcel.readInt() != 0
                val invalidCardNumber = parcel.readInt() != 0
                return ExtractionSettings(iban, expiryDate, cardholderName, cvv, invalidCardNumber)
            }

            override fun newArray(size: Int): Array<ExtractionSettings?> = arrayOfNulls(size)
        }
    }
}
