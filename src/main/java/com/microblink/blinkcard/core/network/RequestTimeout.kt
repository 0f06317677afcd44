package com.microblink.blinkcard.core.network

import android.os.Parcel
import android.os.Parcelable

/**
 * Stores network connection, write and read timeout.
 */
class RequestTimeout(
    /**
     * Timeout that occurs when connecting to a host, in milliseconds.
     */
    val connectionTimeoutMillis: Int,
    /**
     * Timeout that occurs while sending data to the host, in milliseconds.
     */
    val writeTimeoutMillis: Int,
    /**
     * Timeout for waiting for data on a socket read, in milliseconds.
     */
    val readTimeoutMillis: Int,
) : Parcelable {
    /**
     * No file descriptors are written, so no content flags.
     */
    override fun describeContents(): Int = 0

    /**
     * Field order must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(connectionTimeoutMillis)
        dest.writeInt(writeTimeoutMillis)
        dest.writeInt(readTimeoutMillis)
    }

    companion object {
        /**
         * 10000 ms is 10 seconds, used for connect, write and read alike.
         */
        private const val DEFAULT_TIMEOUT = 10000

        val DEFAULT = RequestTimeout(
            connectionTimeoutMillis = DEFAULT_TIMEOUT,
            writeTimeoutMillis = DEFAULT_TIMEOUT,
            readTimeoutMillis = DEFAULT_TIMEOUT
        )

        @JvmField
        val CREATOR: Parcelable.Creator<RequestTimeout> = object : Parcelable.Creator<RequestTimeout> {
            override fun createFromParcel(parcel: Parcel): RequestTimeout =
                RequestTimeout(
                    connectionTimeoutMillis = parcel.readInt(),
                    writeTimeoutMillis = parcel.readInt(),
                    readTimeoutMillis = parcel.readInt()
                )

            override fun newArray(size: Int): Array<RequestTimeout?> = arrayOfNulls(size)
        }
    }
}
