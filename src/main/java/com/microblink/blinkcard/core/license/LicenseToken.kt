package com.microblink.blinkcard.core.license

import com.microblink.blinkcard.core.MbProduct
import java.util.Date

/**
 * Data class representing a license token.
 *
 * @property platform The platform for which the license is valid.
 * @property licensee The licensee associated with the license.
 * @property applicationIds The list of application IDs associated with the license.
 * @property licenseId The unique identifier of the license.
 * @property product The product associated with the license.
 * @property permissionInfo The current permission information of the license.
 * @property keyVersion The version of the licensing key used.
 * @property validUntil The expiration date of the license.
 * @property status The current status of the license.
 * @property isOnline Indicates if the license is online.
 * @property buildVersion The build version of the native library.
 * @property licenseRights The rights granted by the license.
 */
@ConsistentCopyVisibility
data class LicenseToken internal constructor(
    val platform: String,
    val licensee: String,
    val applicationIds: Array<String>,
    val licenseId: String,
    val product: MbProduct,
    val permissionInfo: ServerPermissionInfo,
    val keyVersion: Int,
    val validUntil: String,
    val status: LicenseStatus,
    val isOnline: Boolean,
    val buildVersion: String,
    val licenseRights: LicenseRights,
) {
    /**
     * Determines if this token has an issue other than a remote lock.
     */
    internal fun hasRecoverableIssue(): Boolean {
        // A null issue means no issue. A remote lock is the one issue not counted as recoverable,
        // so only the other five values make this true.
        return permissionInfo.issue != null &&
                permissionInfo.issue != LicenseToken.Issue.RemoteLock
    }

    /**
     * Issues that can occur during this license's operation.
     */
    enum class Issue {
        /**
         * Indicates remote lock is enabled for this license.
         */
        RemoteLock,

        /**
         * Indicates permission expired.
         */
        PermissionExpired,

        /**
         * Indicates license content is corrupted.
         */
        PayloadCorrupted,

        /**
         * Indicates license payload signature verification failed.
         */
        PayloadSignatureVerificationFailed,

        /**
         * Indicates incorrect token internal state.
         */
        IncorrectTokenState,

        /**
         * Indicates that clock skew is detected.
         */
        DetectedSkewedClock;

        companion object {
            /**
             * Converts a native issue code into an Issue by ordinal, falling back to
             * PayloadCorrupted for codes past the last entry.
             */
            internal fun fromStatus(status: Int): Issue {
                // The status is used as an enum ordinal, so reordering or inserting entries
                // changes which issue each native code maps to. Any code at or above the entry
                // count (six or more here) falls back to PayloadCorrupted instead of throwing.
                return if (status >= entries.size) {
                    Issue.PayloadCorrupted
                } else {
                    entries[status]
                }
            }
        }
    }

    /**
     * Data class representing the status of the license.
     *
     * @property licenseState The current state of the license.
     * @property error The error message if any.
     */
    data class LicenseStatus(
        val licenseState: LicenseState,
        val error: String?
    )

    /**
     * Data class representing the server permission information of the token.
     *
     * @property isUnlocked Indicates if the license is unlocked.
     * @property leaseTimeLeft The time left for the lease.
     * @property leaseValidUntil The date until which the lease is valid.
     * @property issue The issue associated with the license, if any.
     */
    data class ServerPermissionInfo(
        val isUnlocked: Boolean,
        val leaseTimeLeft: Long,
        val leaseValidUntil: Date?,
        val issue: Issue?
    )

    /**
     * Data class representing the rights granted by the license.
     *
     * @property hasPing Indicates if the license has ping rights.
     * @property isTrial Indicates if the license is a trial.
     * @property isTimeRestricted Indicates if the license is time restricted.
     * @property allowMultipleApps Indicates if the license allows multiple apps.
     * @property allowCustomUI Indicates if the license allows custom UI.
     * @property allowRemoveDemoOverlay Indicates if the license allows removing the demo overlay.
     * @property allowRemoveProductionOverlay Indicates if the license allows removing the production overlay.
     * @property allowBaltazarProxy Indicates if the license allows Baltazar proxy.
     * @property allowPingProxy Indicates if the license allows ping proxy.
     */
    data class LicenseRights(
        val hasPing: Boolean,
        val isTrial: Boolean,
        val isTimeRestricted: Boolean,
        val allowMultipleApps: Boolean,
        val allowCustomUI: Boolean,
        val allowRemoveDemoOverlay: Boolean,
        val allowRemoveProductionOverlay: Boolean,
        val allowBaltazarProxy: Boolean,
        val allowPingProxy: Boolean
    ) {
        companion object {
            /**
             * This must equal the number of LicenseRights fields and the indices read from the
             * native flag array. Adding a right means updating this count and the mapping
             * together.
             */
            const val licenseRightsSize = 9
        }
    }

    internal companion object {
        /**
         * Creates a [LicenseToken] object from a native license token pointer.
         *
         * @param nativePointer The pointer to the native license token.
         * @param issue The issue associated with the license, if any.
         * @return A [LicenseToken] object.
         */
        internal fun fromNativeLicenseTokenPointer(
            nativePointer: Long,
            issue: Issue? = null,
        ): LicenseToken {
            // The unlock flag and lease are read once and reused for both ServerPermissionInfo and
            // the derived lease date, so the two always agree.
            val isLicenseUnlocked = nativeGetIsLicenseUnlocked(nativePointer)
            val lease = nativeGetLease(nativePointer)
            // The native state is used as an index into LicenseState.entries, so the enum order
            // must match the native numbering. An index outside the entries throws
            // IndexOutOfBoundsException.
            val state = LicenseState.entries[nativeGetLicenseState(nativePointer)]
            // The native side returns one flag per right. The constructor below reads indices 0 to
            // 8 in declaration order, so the array must hold at least licenseRightsSize entries.
            val rightsFlags = nativeGetLicenseRights(nativePointer, LicenseRights.licenseRightsSize)

            return LicenseToken(
                platform = nativeGetPlatform(nativePointer),
                licensee = nativeGetLicensee(nativePointer),
                applicationIds = nativeGetApplicationIds(nativePointer),
                licenseId = nativeGetLicenseId(nativePointer),
                product = MbProduct.entries[nativeGetProduct()],
                permissionInfo = ServerPermissionInfo(
                    isLicenseUnlocked,
                    lease,
                    leaseValidUntilDate(isLicenseUnlocked, lease),
                    issue
                ),
                keyVersion = nativeGetLicenseKeyVersion(nativePointer),
                validUntil = nativeGetValidUntil(nativePointer),
                status = LicenseStatus(
                    state,
                    nativeGetLicenseError(nativePointer)
                ),
                isOnline = nativeGetIsOnline(nativePointer),
                buildVersion = nativeGetBuildVersion(),
                licenseRights = LicenseRights(
                    hasPing = rightsFlags[0],
                    isTrial = rightsFlags[1],
                    isTimeRestricted = rightsFlags[2],
                    allowMultipleApps = rightsFlags[3],
                    allowCustomUI = rightsFlags[4],
                    allowRemoveDemoOverlay = rightsFlags[5],
                    allowRemoveProductionOverlay = rightsFlags[6],
                    allowBaltazarProxy = rightsFlags[7],
                    allowPingProxy = rightsFlags[8]
                )
            )
        }

        /**
         * The lease arrives in seconds and Date expects milliseconds. For example, a lease of
         * 1_700_000_000 becomes Date(1_700_000_000_000). The multiplication is done in Long, so it
         * does not overflow Int.
         */
        private fun leaseValidUntilDate(isUnlocked: Boolean, leaseValidUntil: Long): Date? {
            // A locked license, or a lease of zero or less, yields null rather than a date at or
            // before the epoch.
            return if (isUnlocked && leaseValidUntil > 0) {
                // The lease is given in seconds; no date unless unlocked with a positive lease.
                Date(1000 * leaseValidUntil)
            } else null
        }

        // Native methods to access LicenseToken properties.
        private external fun nativeGetLicensee(nativePointer: Long): String

        private external fun nativeGetPlatform(nativePointer: Long): String

        private external fun nativeGetLicenseId(nativePointer: Long): String

        private external fun nativeGetApplicationIds(nativePointer: Long): Array<String>

        private external fun nativeGetProduct(): Int

        private external fun nativeGetLease(nativePointer: Long): Long

        private external fun nativeGetIsLicenseUnlocked(nativePointer: Long): Boolean

        private external fun nativeGetLicenseKeyVersion(nativePointer: Long): Int

        private external fun nativeGetValidUntil(nativePointer: Long): String

        private external fun nativeGetLicenseState(nativePointer: Long): Int

        private external fun nativeGetLicenseError(nativePointer: Long): String

        private external fun nativeGetIsOnline(nativePointer: Long): Boolean

        private external fun nativeGetBuildVersion(): String

        private external fun nativeIsRightEnabled(
            nativePointer: Long,
            right: Int
        ): Boolean

        /**
         * The size tells the native side how many flags to fill, matching licenseRightsSize.
         */
        private external fun nativeGetLicenseRights(
            nativePointer: Long,
            size: Int
        ): BooleanArray
    }
}
