package com.microblink.blinkcard.core

import android.os.Parcel
import android.os.Parcelable
import com.microblink.blinkcard.core.network.RequestTimeout

private const val TAG = "BlinkCardSdkSettings"

/**
 * Session close timeout in milliseconds; 1000L is one second.
 */
const val SESSION_CLOSE_TIMEOUT_MS = 1000L

data class BlinkCardSdkSettings @JvmOverloads constructor(
    /**
     * Your SDK license key.
     */
    val licenseKey: String,
    /**
     * Optional, required only when using some older licenses.
     */
    val licensee: String? = null,
    /**
     * Whether the SDK should download resources. By default it is set to true.
     */
    val downloadResources: Boolean = true,
    /**
     * URL from which the resources are downloaded.
     */
    val resourceDownloadUrl: String = "https://resources.example/resources",
    /**
     * Local directory name where the SDK stores the downloaded resources. Defaults to "microblink/blinkcard".
     */
    val resourceLocalFolder: String = "microblink/blinkcard",
    /**
     * Timeout settings for downloading resources. Defaults to [RequestTimeout.DEFAULT].
     */
    val resourceRequestTimeout: RequestTimeout = RequestTimeout.DEFAULT,
    /**
     * Optional proxy URL.
     */
    val microblinkProxyUrl: String? = null
) : Parcelable {
    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel exactly. Parcel fields have
     * no names, so swapping two writes mixes up the values on the other side.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(licenseKey)
        dest.writeString(licensee)
        // The Boolean is stored as an int, 1 for true and 0 for false, and read back as "not
        // zero".
        dest.writeInt(if (downloadResources) 1 else 0)
        dest.writeString(resourceDownloadUrl)
        dest.writeString(resourceLocalFolder)
        // The timeout writes its own fields inline at this position, and RequestTimeout.CREATOR
        // reads them back from the same spot.
        resourceRequestTimeout.writeToParcel(dest, flags)
        dest.writeString(microblinkProxyUrl)
    }

    companion object CREATOR : Parcelable.Creator<BlinkCardSdkSettings> {
        /**
         * Non-null fields are read with !!, so a parcel holding null for licenseKey,
         * resourceDownloadUrl or resourceLocalFolder throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): BlinkCardSdkSettings {
            return with(parcel) {
                BlinkCardSdkSettings(
                    licenseKey = readString()!!,
                    licensee = readString(),
                    downloadResources = readInt() != 0,
                    resourceDownloadUrl = readString()!!,
                    resourceLocalFolder = readString()!!,
                    resourceRequestTimeout = RequestTimeout.CREATOR.createFromParcel(this),
                    microblinkProxyUrl = readString()
                )
            }
        }

        override fun newArray(size: Int): Array<BlinkCardSdkSettings?> {
            return arrayOfNulls(size)
        }
    }
}
