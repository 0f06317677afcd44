package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable bundle of liveness thresholds. The floats are written and restored as given, with no
 * range check on either side.
 */
public data class LivenessSettings(

    /**
     * The minimum size of the hand relative to the card size.
     *
     * This threshold specifies the lower bound for detecting a hand in the image during scanning.
     *
     * - Values are expressed as a ratio of the hand size to the card size (e.g., 0.15 means the hand height is at least 15% of the card height).
     */
    public val handToCardSizeRatio: Float = 0.15f,

    /**
     * The minimum overlap threshold between the hand and the card bounding boxes.
     *
     * This threshold determines the percentage of overlap required to consider the hand and card as interacting during scanning.
     */
    public val handCardOverlapThreshold: Float = 0.05f,

    /**
     * A flag to determine whether a liveness check for a card held in a hand should be performed.
     *
     * When enabled, the liveness check for card held in hand will be performed on each scan attempt.
     */
    public val enableCardHeldInHandCheck: Boolean = true,

    /**
     * The level of strictness used for detecting screens during scanning.
     *
     * This property determines how rigorously the scanner identifies and rejects images that
     * resemble or are captured from screens (e.g., a digital display)
     *
     * - Default value: `StrictnessLevel.Level5`, providing a balanced approach suitable for most use cases.
     * - Higher levels increase strictness but may require more processing resources or time.
     * - Lower levels, including `Disabled`, reduce the likelihood of false rejections but may allow low-quality screen images.
     */
    public val screenCheckStrictnessLevel: StrictnessLevel = StrictnessLevel.Level5,

    /**
     * The level of strictness used for detecting photocopies during scanning.
     *
     * This property determines how rigorously the scanner identifies and rejects photocopies or scanned duplicates.
     *
     * - Default value: `StrictnessLevel.Level5`, providing a balanced approach suitable for most use cases.
     * - Higher levels increase strictness but may require more processing resources or time.
     * - Lower levels, including `Disabled`, reduce the likelihood of false rejections but may allow low-quality photocopies and screen prints.
     */
    public val photocopyCheckStrictnessLevel: StrictnessLevel = StrictnessLevel.Level5,
): Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order is float, float, boolean-as-int, then two enum names, and createFromParcel
     * must read in exactly this order. ScanningSettings embeds this layout inline, so a change
     * here also shifts every field it reads afterwards.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(handToCardSizeRatio)
        dest.writeFloat(handCardOverlapThreshold)
        dest.writeInt(if (enableCardHeldInHandCheck) 1 else 0)
        // Enums are stored by name rather than ordinal. Reordering StrictnessLevel constants keeps
        // parcels readable, but renaming one does not.
        dest.writeString(screenCheckStrictnessLevel.name)
        dest.writeString(photocopyCheckStrictnessLevel.name)
    }

    companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<LivenessSettings> = object : Parcelable.Creator<LivenessSettings> {
            override fun createFromParcel(parcel: Parcel): LivenessSettings {
                val handToCardSizeRatio = parcel.readFloat()
                val handCardOverlapThreshold = parcel.readFloat()
                val enableCardHeldInHandCheck = parcel.readInt() != 0
                // valueOf throws IllegalArgumentException for a name that is not a constant, and
                // the !! throws on a null string. A malformed parcel therefore fails here instead
                // of falling back to the default.
                val screenCheckStrictnessLevel = StrictnessLevel.valueOf(parcel.readString()!!)
                val photocopyCheckStrictnessLevel = StrictnessLevel.valueOf(parcel.readString()!!)

                return LivenessSettings(
                    handToCardSizeRatio,
                    handCardOverlapThreshold,
                    enableCardHeldInHandCheck,
                    screenCheckStrictnessLevel,
                    photocopyCheckStrictnessLevel,
                )
            }

            override fun newArray(size: Int): Array<LivenessSettings?> = arrayOfNulls(size)
        }
    }
}
