package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * Settings for conducting the scanning process.
 */
public data class ScanningSettings(

    /**
     * Skip blurred input images.
     *
     * If set (default), images, on which a document was detected, but where the image was too blurry to
     * successfully perform OCR, will not report a scanning result. If this property is not set,
     * an empty scanning result will be returned with a state that indicates the image was
     * too blurry.
     */
    val skipImagesWithBlur: Boolean = true,

    /**
     * The detection level used by the tilt detection algorithm.
     *
     * Lower levels increase the robustness of tilt detection. Higher levels increase the speed of tilt
     * detection because fewer scanning iterations will be processed prior to returning a final result.
     */
    val tiltDetectionLevel: DetectionLevel = DetectionLevel.Mid,

    /**
     * A non-negative number representing the margin around the input frame. All recognizer-specific
     * workflows use this margin to weed out incorrectly detected frames. Margin is expressed as
     * percentage of the full image size. For example, a value of 0.05 means 5% margin on every side of
     * the input image
     */
    val inputImageMargin: Float = 0.02f,

    /**
     * Settings selecting which results are extracted.
     */
    val extractionSettings: ExtractionSettings = ExtractionSettings(),

    /**
     * Settings for the cropped images.
     */
    val croppedImageSettings: CroppedImageSettings = CroppedImageSettings(),

    /**
     * Settings for the liveness checks.
     */
    val livenessSettings: LivenessSettings = LivenessSettings(),

    /**
     * Anonymization settings for the scanning result.
     */
    val anonymizationSettings: AnonymizationSettings = AnonymizationSettings(),
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Nested settings are written by calling their writeToParcel directly instead of
     * writeParcelable, so no class name or null marker precedes them. The parcel is one flat
     * sequence, and createFromParcel must invoke each CREATOR in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (skipImagesWithBlur) 1 else 0)
        dest.writeString(tiltDetectionLevel.name)
        // Written as given; no range check applies on either side.
        dest.writeFloat(inputImageMargin)
        extractionSettings.writeToParcel(dest, flags)
        croppedImageSettings.writeToParcel(dest, flags)
        livenessSettings.writeToParcel(dest, flags)
        anonymizationSettings.writeToParcel(dest, flags)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<ScanningSettings> = object : Parcelable.Creator<ScanningSettings> {
            override fun createFromParcel(parcel: Parcel): ScanningSettings {
                val skipImagesWithBlur = parcel.readInt() != 0
                // The level is stored by name. valueOf throws IllegalArgumentException on an
                // unknown name and !! throws on null, so a malformed parcel is rejected rather
                // than defaulting to DetectionLevel.Mid.
                val detectionLevel = DetectionLevel.valueOf(parcel.readString()!!)
                val inputImageMargin = parcel.readFloat()
                // Each nested CREATOR consumes exactly the fields its own writeToParcel wrote,
                // leaving the parcel positioned at the next block. A mismatch in any of them
                // misreads every later field.
                val extractionSettings = ExtractionSettings.CREATOR.createFromParcel(parcel)
                val croppedImageSettings = CroppedImageSettings.CREATOR.createFromParcel(parcel)
                val livenessSettings = LivenessSettings.CREATOR.createFromParcel(parcel)
                val anonymizationSettings = AnonymizationSettings.CREATOR.createFromParcel(parcel)
                return ScanningSettings(
                    skipImagesWithBlur = skipImagesWithBlur,
                    tiltDetectionLevel = detectionLevel,
                    inputImageMargin = inputImageMargin,
                    extractionSettings = extractionSettings,
                    croppedImageSettings = croppedImageSettings,
                    livenessSettings = livenessSettings,
                    anonymizationSettings = anonymizationSettings,
                )
            }

            override fun newArray(size: Int): Array<ScanningSettings?> = arrayOfNulls(size)
        }
    }
}
