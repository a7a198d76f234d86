package com.calreza.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

/**
 * Dates as the app stores them: record dates are ISO yyyy-MM-dd, timestamps (createdAt,
 * updatedAt) are ISO-8601 instants in UTC. Also converts between ISO dates and the UTC
 * milliseconds that the Material 3 date picker works in.
 */
object DateFormatter {
    private const val ISO_DATE_LENGTH = 10

    /** The current moment as an ISO-8601 UTC timestamp, to the second, e.g. 2025-03-01T09:30:00Z. */
    fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** Today's local date as ISO yyyy-MM-dd. */
    fun today(): String = LocalDate.now().toString()

    /**
     * Formats an ISO date (or the date part of an ISO timestamp) for display in the user's
     * locale, e.g. "Mar 1, 2025". Text that is not an ISO date is returned unchanged.
     */
    fun toDisplay(isoDate: String): String {
        val date = parse(isoDate) ?: return isoDate
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }

    /**
     * The date picker's selection for an ISO date: UTC midnight of that day in epoch
     * milliseconds, or null when the text is not an ISO date.
     */
    fun toEpochMillis(isoDate: String): Long? =
        parse(isoDate)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()

    /** The ISO date (yyyy-MM-dd) of a date picker selection given in UTC epoch milliseconds. */
    fun fromEpochMillis(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()

    private fun parse(text: String): LocalDate? =
        runCatching { LocalDate.parse(text.trim().take(ISO_DATE_LENGTH)) }.getOrNull()
}
