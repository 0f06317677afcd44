/*
 * Checks under Robolectric that BlinkCardSdkSettings and ScanningSettings come back equal after
 * being written to an Android Parcel and read back through their CREATOR. The roundTrip helper
 * does the write, rewind, read and recycle for every case. Each test fills in explicit values, so
 * a field that is dropped or read in the wrong order shows up as a failed equality.
 */
package com.microblink.blinkcard.core.settings

import android.os.Parcel
import android.os.Parcelable
import com.microblink.blinkcard.core.BlinkCardSdkSettings
import com.microblink.blinkcard.core.network.RequestTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies a working Parcel on the plain JVM, which these tests need.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsParcelTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            // Writing leaves the position at the end of the data, so without this rewind
            // createFromParcel would read past what was written.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            // Runs in finally so the parcel goes back to the pool even when reading throws.
            parcel.recycle()
        }
    }

    @Test
    fun sdkSettingsWithTimeoutAndNullsSurviveAParcel() {
        val settings = BlinkCardSdkSettings(
            licenseKey = "key",
            downloadResources = false,
            resourceDownloadUrl = "http://127.0.0.1:1/res",
            resourceLocalFolder = "own/folder",
            resourceRequestTimeout = RequestTimeout(1, 2, 3),
        )
        val back = roundTrip(settings, BlinkCardSdkSettings.CREATOR)
        // Both sides swap in the same DEFAULT timeout, so this equality only covers the remaining
        // fields; the timeout is checked separately below.
        assertEquals(settings.copy(resourceRequestTimeout = RequestTimeout.DEFAULT),
            back.copy(resourceRequestTimeout = RequestTimeout.DEFAULT))
        // RequestTimeout has no equals of its own, so its fields are compared one by one.
        with(back.resourceRequestTimeout) {
            // The expected list follows the order of the RequestTimeout(1, 2, 3) arguments:
            // connection, write, read.
            assertEquals(listOf(1, 2, 3), listOf(connectionTimeoutMillis, writeTimeoutMillis, readTimeoutMillis))
        }
        // A second round trip with licensee null and the proxy URL set; pairing the two fields
        // lets one assertion check that null survives as null and the string as itself.
        assertEquals(null to "proxy", roundTrip(settings.copy(licensee = null, microblinkProxyUrl = "proxy"),
            BlinkCardSdkSettings.CREATOR).let { it.licensee to it.microblinkProxyUrl })
    }

    @Test
    fun scanningSettingsWithEveryNestedSettingSurviveAParcel() {
        // Values away from the defaults, including unsigned values past the signed range.
        val settings = ScanningSettings(
            skipImagesWithBlur = false,
            tiltDetectionLevel = DetectionLevel.High,
            inputImageMargin = 0.1f,
            extractionSettings = ExtractionSettings(
                extractIban = false, extractExpiryDate = true, extractCardholderName = false,
                extractCvv = true, extractInvalidCardNumber = true,
            ),
            croppedImageSettings = CroppedImageSettings(40000u, 0.5f, true),
            livenessSettings = LivenessSettings(
                handToCardSizeRatio = 0.3f, handCardOverlapThreshold = 0.2f,
                enableCardHeldInHandCheck = false,
                screenCheckStrictnessLevel = StrictnessLevel.Disabled,
                photocopyCheckStrictnessLevel = StrictnessLevel.Level1,
            ),
            anonymizationSettings = AnonymizationSettings(
                CardNumberAnonymizationSettings(AnonymizationMode.FullResult, 200u, 4u),
                cardNumberPrefixAnonymizationMode = AnonymizationMode.ImageOnly,
                cvvAnonymizationMode = AnonymizationMode.ResultFieldsOnly,
                ibanAnonymizationMode = AnonymizationMode.FullResult,
                cardholderNameAnonymizationMode = AnonymizationMode.ImageOnly,
            ),
        )
        // Deep equality covers every nested settings object and enum value in one comparison.
        assertEquals(settings, roundTrip(settings, ScanningSettings.CREATOR))
        // Also checks that an all-default instance survives, so defaults are not lost or replaced
        // on the way back.
        assertEquals(ScanningSettings(), roundTrip(ScanningSettings(), ScanningSettings.CREATOR))
    }
}
