package com.microblink.blinkcard.core.utils

import com.microblink.blinkcard.core.BlinkCardSdk
import com.microblink.blinkcard.core.ping.PingManager
import com.microblink.blinkcard.core.ping.PingStatus
import com.microblink.blinkcard.core.ping.config.PING_ACTIVE_RETRY_SEND_TRIGGER_POINTS
import com.microblink.blinkcard.core.ping.config.PING_ACTIVE_SEND_TRIGGER_POINTS
import com.microblink.blinkcard.core.ping.config.PingRetrySendTriggerPoint
import com.microblink.blinkcard.core.ping.config.PingSendTriggerPoint
import kotlinx.coroutines.Deferred

/**
 * Whether ping is enabled by the license of the SDK instance.
 */
val BlinkCardSdk?.pingEnabled: Boolean
    get() = this?.licenseToken?.licenseRights?.hasPing ?: false

/**
 * Sends pinglets if PING_ACTIVE_SEND_TRIGGER_POINTS contains [triggerPoint] and ping is enabled
 * by license.
 * @param triggerPoint Point in SDK execution that should trigger pinglets send.
 */
fun BlinkCardSdk.Companion.sendPingletsIfAllowed(triggerPoint: PingSendTriggerPoint) {
    // Both checks must pass. A null sdkInstance counts as ping disabled, so nothing is sent before
    // the SDK exists.
    if (triggerPoint in PING_ACTIVE_SEND_TRIGGER_POINTS) {
        if (sdkInstance.pingEnabled) {
            // If PingManager has no instance yet, the call is skipped silently.
            PingManager.getInstanceOrNull()?.sendPinglets()
        }
    }
}

/**
 * Same as sendPingletsIfAllowed. but asynchronously. If trigger point is not allowed, null is returned
 */
internal fun BlinkCardSdk.Companion.sendPingletsIfAllowedAsync(triggerPoint: PingSendTriggerPoint): Deferred<PingStatus>? {
    if (triggerPoint in PING_ACTIVE_SEND_TRIGGER_POINTS) {
        if (sdkInstance.pingEnabled) {
            // Null is also returned when PingManager has no instance, so callers cannot tell that
            // case apart from a disallowed trigger point.
            return PingManager.getInstanceOrNull()?.sendPingletsAsync()
        }
    }
    return null
}

/**
 * Retry sending pinglets if PING_ACTIVE_RETRY_SEND_TRIGGER_POINTS contains [triggerPoint] and ping is enabled
 * by license. Otherwise, [actionOnFinish] is called if it is provided.
 * @param triggerPoint Point in SDK execution that should trigger pinglet retry-send.
 * @param actionOnFinish If provided, it will be called when retry is finished (or if retry is not allowed)
 */
fun BlinkCardSdk.Companion.retrySendPingletsIfAllowed(
    triggerPoint: PingRetrySendTriggerPoint,
    actionOnFinish: (() -> Unit)? = null
) {
    if (triggerPoint in PING_ACTIVE_RETRY_SEND_TRIGGER_POINTS && sdkInstance.pingEnabled) {
        // When retry is allowed, actionOnFinish is handed to retrySendPinglets rather than invoked
        // here.
        PingManager.getInstanceOrNull()?.retrySendPinglets(actionOnFinish)
    } else {
        // When retry is not allowed, the callback runs synchronously on the caller's thread.
        actionOnFinish?.invoke()
    }
}
