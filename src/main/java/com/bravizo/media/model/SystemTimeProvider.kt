/*
 * Formats the current instant as date-time strings in UTC and in the device's default zone, and
 * reports the zone offset and Unix seconds as numbers. Each method reads Instant.now() on its own,
 * so back-to-back calls can see slightly different instants.
 */
package com.bravizo.media.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object SystemTimeProvider {

    private const val SECONDS_IN_MINUTE = 60

    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun getCurrentInstant(): Instant = Instant.now()

    fun getUtcDateTime(): String {
        val ldt = LocalDateTime.ofInstant(getCurrentInstant(), ZoneOffset.UTC)
        return "${ldt.format(formatter)} UTC"
    }

    fun getUtcOffsetMinutes(): Int {
        val now = getCurrentInstant()
        val zoneId = ZoneId.systemDefault()
        val offset = zoneId.rules.getOffset(now)
        // For example, an offset of +05:30 gives 19800 / 60 = 330 minutes.
        return offset.totalSeconds / SECONDS_IN_MINUTE
    }

    fun getLocalDateTime(): String {
        val ldt = LocalDateTime.ofInstant(getCurrentInstant(), ZoneId.systemDefault())
        return ldt.format(formatter)
    }

    fun formatEpochMillis(epochMillis: Long): String {
        val ldt = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(epochMillis),
            ZoneId.systemDefault()
        )
        return ldt.format(formatter)
    }

    /**
     * toUInt keeps only the low 32 bits of the epoch seconds.
     */
    fun getUnixTimeSeconds(): UInt =
        getCurrentInstant().epochSecond.toUInt()

    fun getUtcOffsetMinutesShort(): Short =
        getUtcOffsetMinutes().toShort()
}
