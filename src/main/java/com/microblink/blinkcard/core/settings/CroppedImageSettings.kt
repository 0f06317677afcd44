package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * Cropped image contains images of document which was analized. This structure
 * configures resolution of cropped image and padding around the
 * cropped image.
 *
 * If your document doesn't have fields such as document number, or DOB at
 * expected locations, you can still obtain them on cropped images. Set
 * `extensionFactor` to positive value, so that cropped image of
 * document will include some space before and after the document.
 *
 * Default values:
 * ~~~
 * dpi = 250
 * no padding
 * ~~~
 */
public data class CroppedImageSettings(
    /**
     * Provide the desired DPI (dots/pixels per inch) for returned image.
     * Normal values are in range of 100 to 400 depending on how "clean" image you
     * wish to obtain. Higher DPI will result in bigger images and performance penalty.
     *
     * Default DPI: 250.
     */
    var dotsPerInch: UShort = 250u,

    /**
     * Depending on the provided value, image of detected document is extended
     * beyond document boundaries for real documents width and/or height as
     * multiple of width and/or height of detected quadrilateral.
     *
     * Default value: no padding is added.
     */
    var extensionFactor: Float = 0f,

    /**
     * Controls should returned image be the card (dewarped and full, if obstructed)
     * or the whole document
     */
    var returnCardImage: Boolean = false,

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The UShort passes through a signed Short. For example, 40000u is written as -25536, and
        // readInt().toUShort() keeps the low 16 bits, giving back 40000.
        dest.writeInt(dotsPerInch.toShort().toInt())
        dest.writeFloat(extensionFactor)
        // The Boolean is stored as 1 or 0. Reading treats any nonzero value as true.
        dest.writeInt(if (returnCardImage) 1 else 0)
    }

    public companion object CREATOR: Parcelable.Creator<CroppedImageSettings> {
        override fun newArray(size: Int): Array<CroppedImageSettings?> {
            return arrayOfNulls(size)
        }

        /**
         * Read order must match writeToParcel: DPI, extension factor, then the card image flag.
         */
        override fun createFromParcel(parcel: Parcel): CroppedImageSettings {
            return CroppedImageSettings(
                parcel.readInt().toUShort(),
                parcel.readFloat(),
                parcel.readInt() != 0
            )
        }
    }
}
