package com.microblink.blinkcard.core.ping.config

/**
 * Trigger points for retries of sending stored envelopes by Pinglets within SDKs.
 *
 * @see PingSendTriggerPoint
 */
public enum class PingRetrySendTriggerPoint {
    /**
     * Each value must also be listed in PING_ACTIVE_RETRY_SEND_TRIGGER_POINTS to be active.
     */
    SdkInitialization,
    SdkTermination,
    NetworkBecomesAvailable,
}
