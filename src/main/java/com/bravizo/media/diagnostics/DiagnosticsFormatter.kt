/*
 * Builds a plain-text diagnostics report from a system state snapshot plus the latest stored USB
 * config and Android snapshot payloads. format reads both repositories once up front, then appends
 * sections in a fixed order: time and service status, GNSS course with its filter thresholds,
 * subsystem statuses, USB host and ACK details, the config payload, and the Android snapshot
 * header decoded from raw bytes. Most absent nullable values print a placeholder word, while the
 * two valid flags print 0. The private byte readers return 0 for reads past the payload end, so a
 * short or empty payload still yields a complete report.
 */
package com.bravizo.media.diagnostics

import com.bravizo.media.model.BravizoSystemState
import com.bravizo.media.model.SubsystemId
import com.bravizo.media.storage.UsbAndroidSnapshotRepository
import com.bravizo.media.storage.UsbConfigRepository
import com.bravizo.media.usb.UsbEncoding

object DiagnosticsFormatter {
    fun format(state: BravizoSystemState): String {
        // Each repository is read once before the report is built, so every line about a payload
        // comes from the same read of it.
        val usbConfig = UsbConfigRepository.getData()
        val androidSnapshot = UsbAndroidSnapshotRepository.getData()

        return buildString {
            appendLine("Bravizo Media")
            appendLine()

            appendLine("UTC-время: ${state.utcDateTime}")
            appendLine("UTC-смещение: ${formatUtcOffset(state.utcOffsetMinutes)}")
            appendLine("Локальное время: ${state.localDateTime}")
            appendLine("Foreground service: ${state.coreServiceStatus}")
            appendLine("Boot receiver: ${state.bootReceiverStatus}")

            appendLine("GPS: ${state.subsystemStates[SubsystemId.GPS]?.status ?: "нет данных"}")
            appendLine("GNSS-курс: ${state.gnssCourse.directionLabel}")
            appendLine("  bearing: ${state.gnssCourse.bearingDegrees?.let { "%.1f".format(it) } ?: "нет"}")
            // %02X pads to at least two uppercase hex digits, so a code of 10 prints as 0x0A.
            appendLine("  USB compass: 0x%02X".format(state.gnssCourse.usbCompassCode))
            appendLine("  Время курса: ${state.gnssCourse.lastUpdateTime ?: "нет"}")
            appendLine("  Режим фильтра: ${state.gnssCourse.decisionMode}")
            appendLine("  Причина отклонения: ${state.gnssCourse.rejectReason}")
            appendLine("  raw bearing: ${state.gnssCourse.rawData?.bearingDegrees?.let { "%.1f".format(it) } ?: "нет"}")
            appendLine("  raw speed: ${state.gnssCourse.rawData?.speedMetersPerSecond?.let { "%.2f м/с".format(it) } ?: "нет"}")
            appendLine("  raw speed kmh: ${state.gnssCourse.rawData?.speedKmh?.let { "%.2f км/ч".format(it) } ?: "нет"}")
            appendLine("  raw accuracy: ${state.gnssCourse.rawData?.accuracyMeters?.let { "%.1f м".format(it) } ?: "нет"}")
            appendLine("  raw bearing accuracy: ${state.gnssCourse.rawData?.bearingAccuracyDegrees?.let { "%.1f°".format(it) } ?: "нет"}")
            appendLine("  Пороги GNSS:")
            state.gnssCourse.filterSettings.let { settings ->
                appendLine("    normal speed: %.2f км/ч".format(settings.normalMinSpeedKmh))
                appendLine("    slow speed: %.2f км/ч".format(settings.slowMinSpeedKmh))
                appendLine("    normal accuracy: %.2f м".format(settings.normalMaxAccuracyMeters))
                appendLine("    normal bearing accuracy: %.2f°".format(settings.normalMaxBearingAccuracyDegrees))
                appendLine("    slow accuracy: %.2f м".format(settings.slowMaxAccuracyMeters))
                appendLine("    slow bearing accuracy: %.2f°".format(settings.slowMaxBearingAccuracyDegrees))
                appendLine("    slow displacement: %.2f м".format(settings.slowMinDisplacementMeters))
            }

            appendLine("USB: ${state.subsystemStates[SubsystemId.USB]?.status ?: "нет данных"}")
            appendLine("Media: ${state.subsystemStates[SubsystemId.MEDIA]?.status ?: "нет данных"}")

            appendLine("Navigation: ${state.subsystemStates[SubsystemId.NAVIGATION]?.status ?: "нет данных"}")

            appendLine()
            appendLine("USB Host:")
            appendLine("  Состояние: ${state.usbDiagnostics.connectionState}")
            appendLine("  Устройство найдено: ${state.usbDiagnostics.isDeviceAttached}")
            appendLine("  Разрешение выдано: ${state.usbDiagnostics.isPermissionGranted}")
            appendLine("  Устройство: ${state.usbDiagnostics.deviceDescription ?: "нет"}")

            // A null status prints the placeholder, and a present one prints as hex, so a status
            // of 5 shows as 0x05.
            appendLine("  Последний ACK status: ${state.usbDiagnostics.lastAckStatus?.let { "0x%02X".format(it) } ?: "нет"}")
            appendLine("  Время ACK: ${state.usbDiagnostics.lastAckTimestamp ?: "нет"}")
            appendLine("  ACK echo ID: ${state.usbDiagnostics.lastAckEchoFrameIdHex ?: "нет"}")
            appendLine("  ACK 0x3DC Unix time: ${state.usbDiagnostics.lastAck3DCUnixTimeSeconds ?: "нет"}")
            appendLine("  ACK 0x3DC локальное время: ${state.usbDiagnostics.lastAck3DCUnixTimeLocal ?: "нет"}")

            appendLine()
            appendLine("CONFIG:")
            appendLine("  Принят успешно: ${usbConfig.lastReceiveSucceeded}")
            appendLine("  Время приема: ${usbConfig.lastReceiveTimestamp ?: "нет"}")
            // A missing flag falls back to 0, so an absent flag reads the same as a flag whose
            // value is 0.
            appendLine("  valid flag: ${state.usbDiagnostics.lastConfigValidFlag ?: 0}")
            appendLine("  Длина payload: ${usbConfig.payload.size}")
            appendLine("  HEX:")
            appendLine(UsbEncoding.toHex(usbConfig.payload))

            appendLine()
            appendLine("ANDROID SNAPSHOT:")
            appendLine("  Принят успешно: ${androidSnapshot.lastReceiveSucceeded}")
            appendLine("  Время приема: ${androidSnapshot.lastReceiveTimestamp ?: "нет"}")
            appendLine("  valid flag: ${state.usbDiagnostics.lastAndroidSnapshotValidFlag ?: 0}")
            appendLine("  Длина payload: ${androidSnapshot.payload.size}")

            // The header layout is fixed by offset: byte 0 is the schema, bytes 1 to 3 are flags,
            // bytes 4–5 are the size, 6–7 the sequence and 8–11 the uptime. If the payload is
            // shorter than 12 bytes, any field past its end prints as 0 instead of throwing.
            appendLine("  schema_version: ${androidSnapshot.payload.readUInt8(0)}")
            appendLine("  valid_flags_0: 0x%02X".format(androidSnapshot.payload.readUInt8(1)))
            appendLine("  valid_flags_1: 0x%02X".format(androidSnapshot.payload.readUInt8(2)))
            appendLine("  source_flags: 0x%02X".format(androidSnapshot.payload.readUInt8(3)))
            // Little-endian order puts the low byte first, so bytes 0x34 then 0x12 at offsets 4
            // and 5 give 0x1234, which is 4660.
            appendLine("  payload_size_le: ${androidSnapshot.payload.readUInt16Le(4)}")
            appendLine("  sequence_le: ${androidSnapshot.payload.readUInt16Le(6)}")
            appendLine("  uptime_ms_le: ${androidSnapshot.payload.readUInt32Le(8)}")

            appendLine("  HEX:")
            appendLine(UsbEncoding.toHex(androidSnapshot.payload))

            appendLine()
            // append is used instead of appendLine, so the report ends without a trailing newline.
            append("Последняя ошибка: ${state.lastError ?: "нет"}")
        }
    }

    /**
     * Turns an offset in minutes into a compact label. For -330 the sign is "-", the absolute
     * value 330 splits into 5 hours and 30 minutes, and the result is "UTC-5:30". For 180 it gives
     * "UTC+3", and zero gives "UTC+0" because zero counts as non-negative.
     */
    private fun formatUtcOffset(offsetMinutes: Int): String {
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absoluteMinutes = kotlin.math.abs(offsetMinutes)

        val hours = absoluteMinutes / MINUTES_IN_HOUR
        val minutes = absoluteMinutes % MINUTES_IN_HOUR

        return if (minutes == 0) {
            "UTC$sign$hours"
        } else {
            "UTC$sign$hours:${minutes.toString().padStart(2, '0')}"
        }
    }

    // Out-of-range reads yield 0 instead of throwing.
    private fun ByteArray.readUInt8(index: Int): Int {
        // Masking with 0xFF reads the signed byte as unsigned, so a stored -1 becomes 255.
        return if (index in indices) {
            this[index].toInt() and 0xFF
        } else {
            0
        }
    }

    private fun ByteArray.readUInt16Le(index: Int): Int {
        // The range 0..size - 2 is empty when size is below 2, so every index returns 0. Checking
        // the whole two-byte span means a partial value is never assembled.
        if (index !in 0..size - 2) return 0

        return readUInt8(index) or
                (readUInt8(index + 1) shl 8)
    }

    /**
     * The result is a Long because an unsigned 32-bit value can reach 4294967295, which does not
     * fit in Int; four 0xFF bytes yield exactly that.
     */
    private fun ByteArray.readUInt32Le(index: Int): Long {
        if (index !in 0..size - 4) return 0

        return readUInt8(index).toLong() or
                (readUInt8(index + 1).toLong() shl 8) or
                (readUInt8(index + 2).toLong() shl 16) or
                (readUInt8(index + 3).toLong() shl 24)
    }

    /**
     * Used only by formatUtcOffset to split minutes into hours and remaining minutes.
     */
    private const val MINUTES_IN_HOUR = 60
}
