package com.microblink.blinkcard.core.result

/**
 * Result of card single-side scanning liveness check.
 * @property screenCheckResult Checks if the presented card is maybe a photo of a card on a screen.
 * @property photocopyCheckResult Checks if maybe the presented card actually has been copied on paper.
 * @property cardHeldInHandCheckResult Checks if the presented card is being held with hand.
 */
data class CardLivenessCheckResult(
    val screenCheckResult: CheckResult,
    val photocopyCheckResult: CheckResult,
    val cardHeldInHandCheckResult: CheckResult
) {
    companion object {
        private external fun nativeGetCardLiveness(nativePointer: Long): IntArray

        internal fun fromCardLivenessCheckResultPointer(nativePointer: Long): CardLivenessCheckResult {
            // Three ordinals in CheckResult.entries, ordered screen, photocopy, held-in-hand; [0,
            // 1, 0] maps to entries 0, 1, 0. Reordering CheckResult changes the mapping, and an
            // out-of-range index throws.
            val resultArray = nativeGetCardLiveness(nativePointer)
            return CardLivenessCheckResult(
                CheckResult.entries[resultArray[0]],
                CheckResult.entries[resultArray[1]],
                CheckResult.entries[resultArray[2]]
            )
        }
    }
}
