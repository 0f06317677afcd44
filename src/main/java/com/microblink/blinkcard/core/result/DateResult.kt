package com.microblink.blinkcard.core.result

import java.util.Locale

/**
 * A result of the Date information recognition from the scanned card.
 *
 * @param day
 * Recognized day of month
 *
 * @param month
 * Recognized month of year
 *
 * @param year
 * Recognized year
 *
 * @param originalString
 * Original recognized Date string.
 *
 * @param filledByDomainKnowledge
 * `true` if some values have been filled by domain knowledge algorithm, `false` otherwise.
 *
 * @param successfullyParsed
 * `true` if the date was successfully parsed, `false` otherwise.
 */
data class DateResult<StringType>(
    val day: Int?,
    val month: Int?,
    val year: Int?,
    val originalString: StringType,
    val filledByDomainKnowledge: Boolean = false,
    val successfullyParsed: Boolean = true
) {
    companion object {
        internal fun fromSimpleStringDateResultPointer(nativePointer: Long): DateResult<String> {
            // Filled by native code in index order: day, month, year; each missing component
            // arrives as 0.
            val dateIntFields = IntArray(3)
            // Index 0 is filledByDomainKnowledge and index 1 is successfullyParsed, matching the
            // constructor order below.
            val dateBooleanFields = BooleanArray(2)
            nativeGetSimpleStringDateInts(nativePointer, dateIntFields)
            nativeGetSimpleStringDateBools(nativePointer, dateBooleanFields)
            return DateResult(
                dateIntFields[0].nullableInt(),
                dateIntFields[1].nullableInt(),
                dateIntFields[2].nullableInt(),
                nativeGetOriginalString(nativePointer),
                dateBooleanFields[0],
                dateBooleanFields[1]
            )
        }

        external fun nativeGetStringResultDateInts(
            nativePointer: Long,
            array: IntArray
        )

        external fun nativeGetStringResultDateBools(
            nativePointer: Long,
            array: BooleanArray
        )

        external fun nativeGetOriginalStringResultPointer(nativePointer: Long): Long

        private external fun nativeGetSimpleStringDateInts(
            nativePointer: Long,
            array: IntArray
        )

        private external fun nativeGetSimpleStringDateBools(
            nativePointer: Long,
            array: BooleanArray
        )

        private external fun nativeGetOriginalString(nativePointer: Long): String

        // Native side reports a missing date component as 0
        fun Int.nullableInt(): Int? = when (this) {
            // A genuine zero cannot be told apart from a missing value; both become null.
            0 -> null
            else -> this
        }
    }

    override fun toString(): String = if (successfullyParsed) {
        // Locale.US keeps ASCII digits on any device. Day 5 and month 3 print as "05.03." before
        // the year, and a null component prints as "null".
        String.format(Locale.US, "%02d.%02d.%d.", day, month, year)
    } else {
        ""
    }
}
