package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * These settings are designed to fine tune what part of card number will be visible in
 * recognition result (and, optionally, on final image).
 *
 * Note: first priority has anonymization mode of anonymizationMode,
 * and on top of that the other two properties have effect.
 *
 * I.e. anonymizationMode anonymizes everything, prefixDigitsVisible unmasks something at the beginning
 * and suffixDigitsVisible unmasks something at the end.
 */
public data class CardNumberAnonymizationSettings(
    /**
     * The mode of anonymization that the library should use while processing an image.
     *
     * Anonymization consists of irreversible removal of defined regions of interest from
     * processed image and/or parsed result.
     */
    val anonymizationMode: AnonymizationMode = AnonymizationMode.None,
    /**
     * How many digits from beginning of card number should be preserved in image and recognition result.
     * Default is 0.
     *
     * Note: digits from prefixDigitsVisible have a priority over digits from suffixDigitsVisible.
     */
    val prefixDigitsVisible: UByte = 0u,
    /**
     * How many digits from end of card number should be preserved in image and recognition result.
     * Default is 0.
     *
     * Note: digits from prefixDigitsVisible have a priority over digits from suffixDigitsVisible.
     */
    val suffixDigitsVisible: UByte = 0u
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The mode is stored by name, matching the outer settings, and is read back with valueOf.
        dest.writeString(anonymizationMode.name)
        // The UByte is written as a signed byte. For example, 200u is written as -56, and toUByte
        // restores 200, so the full 0..255 range round-trips.
        dest.writeByte(prefixDigitsVisible.toByte())
        dest.writeByte(suffixDigitsVisible.toByte())
    }

    public companion object CREATOR: Parcelable.Creator<CardNumberAnonymizationSettings> {
        override fun newArray(size: Int): Array<CardNumberAnonymizationSettings?> {
            return arrayOfNulls(size)
        }

        /**
         * These fields are also read from inside AnonymizationSettings.createFromParcel, so adding
         * a field here also shifts the outer parcel layout.
         */
        override fun createFromParcel(parcel: Parcel): CardNumberAnonymizationSettings {
            return CardNumberAnonymizationSettings(
                AnonymizationMode.valueOf(parcel.readString()!!),
                parcel.readByte().toUByte(),
                parcel.readByte().toUByte()
            )
        }
    }
}
