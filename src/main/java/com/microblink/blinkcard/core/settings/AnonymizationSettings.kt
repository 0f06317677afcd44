package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * This struct contains settings for anonymizing data. Anonymization consists of
 * irreversible removal of defined regions of interest from processed image and/or parsed result.
 *
 * You can configure different AnonymizationMode for each region of interest.
 */
public data class AnonymizationSettings(
    /**
     * These settings are designed to fine tune what part of card number will be visible in
     * recognition result (and, optionally, on final image).
     *
     * Default settings perform no anonymization of the card number.
     */
    val cardNumberAnonymizationSettings: CardNumberAnonymizationSettings
    = CardNumberAnonymizationSettings(),

    /**
     * Controls how digits at the beginning of card number should be anonymized.
     * Digits will be irreversibly removed from image and recognition result, if not configured to
     * be visible.
     *
     * Important: this setting overrides the anonymization mode from cardNumberAnonymizationSettings if it
     * anonymizes the result less (e.g. FullResult to ResultFieldsOnly).
     */
    val cardNumberPrefixAnonymizationMode: AnonymizationMode = AnonymizationMode.None,

    /**
     * Controls how Card Verification Value (CVV) should be anonymized. Note that the CVC1 and CVC2
     * codes are grouped together as a CVV. The CVV group contains
     * any kind of code that is found: CVC1, CVC2 or both.
     *
     * CVC will be irreversibly removed from image and recognition result, if not configured to be visible.
     *
     * Important: this setting overrides the anonymization mode from cardNumberAnonymizationSettings if it
     * anonymizes the result less (e.g. FullResult to ResultFieldsOnly).
     */
    val cvvAnonymizationMode: AnonymizationMode = AnonymizationMode.None,

    /**
     * Controls how IBAN should be anonymized.
     * IBAN will be irreversibly removed from image and recognition result, if not configured to be visible.
     *
     * Important: this setting overrides the anonymization mode from cardNumberAnonymizationSettings if it
     * anonymizes the result less (e.g. FullResult to ResultFieldsOnly).
     */
    val ibanAnonymizationMode: AnonymizationMode = AnonymizationMode.None,

    /**
     * Controls how cardholder name should be anonymized.
     * The cardholder name will be irreversibly removed from image and recognition result, if not configured to be visible.
     *
     * Important: this setting overrides the anonymization mode from cardNumberAnonymizationSettings if it
     * anonymizes the result less (e.g. FullResult to ResultFieldsOnly).
     */
    val cardholderNameAnonymizationMode: AnonymizationMode = AnonymizationMode.None
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The nested settings are written inline with no length prefix, so createFromParcel must
        // read them first, before any of the four modes.
        cardNumberAnonymizationSettings.writeToParcel(dest, flags)
        // Modes are stored by constant name, so renaming an AnonymizationMode constant breaks
        // reading parcels written under the old name.
        dest.writeString(cardNumberPrefixAnonymizationMode.name)
        dest.writeString(cvvAnonymizationMode.name)
        dest.writeString(ibanAnonymizationMode.name)
        dest.writeString(cardholderNameAnonymizationMode.name)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * requires.
     */
    public companion object CREATOR: Parcelable.Creator<AnonymizationSettings> {
        override fun newArray(size: Int): Array<AnonymizationSettings?> {
            return arrayOfNulls(size)
        }

        /**
         * Reads must mirror writeToParcel exactly: nested card number settings, then prefix, CVV,
         * IBAN and cardholder name modes. A null string fails on !!, and an unknown name makes
         * valueOf throw IllegalArgumentException.
         */
        override fun createFromParcel(parcel: Parcel): AnonymizationSettings {
            return AnonymizationSettings(
                CardNumberAnonymizationSettings.createFromParcel(parcel),
                AnonymizationMode.valueOf(parcel.readString()!!),
                AnonymizationMode.valueOf(parcel.readString()!!),
                AnonymizationMode.valueOf(parcel.readString()!!),
                AnonymizationMode.valueOf(parcel.readString()!!)
            )
        }
    }
}
