package com.bravizo.media.usb

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Пакет дистанции до следующего маневра (`0x3D9`).
 *
 * Расстояние пишется цифрами в байты 5–10, код стрелки — в байт 4, шкала приближения
 * на последних 500 м — в байты 13 и 14.
 */
internal object Packet3D9Builder {
    private const val scaleDistanceMeters = 500.0
    private const val maxDistanceKm = 99_999.99

    /**
     * Формирует пакет `0x3D9`.
     *
     * @param distanceKm дистанция до маневра в километрах, ограничена диапазоном кадра (0..99999.99)
     * @param arrowCode код иконки стрелки
     * @param attention флаг привлечения внимания (байт 3)
     */
    fun build(distanceKm: Double, arrowCode: Byte = 1, attention: Boolean = false): ByteArray {
        // Clamping keeps the whole-kilometre part within five digits (at most 99999), so it fits
        // bytes 5–9. Negative input becomes 0.
        val clampedDistanceKm = distanceKm.coerceIn(0.0, maxDistanceKm)
        // Bytes that nothing below writes stay 0xFF. For 3.47 km, bytes 5–8 stay 0xFF, byte 9 = 3
        // and byte 10 = 4.
        val packet = ByteArray(17) { 0xFF.toByte() }
        packet[0] = 0x10
        packet[1] = 0x2B
        packet[2] = 0x00
        packet[3] = if (attention) 0x01 else 0x00
        packet[4] = arrowCode
        encodeDistanceWindow(packet, clampedDistanceKm)
        val distanceMeters = clampedDistanceKm * 1_000.0
        packet[12] = if (clampedDistanceKm >= 1.0) 0x02 else 0x01
        packet[13] = if (distanceMeters <= scaleDistanceMeters) 0x01 else 0x00
        // The approach scale is filled only within the last 500 m. For example, 350 m gives byte
        // 13 = 1 and byte 14 = 70, meaning 70 % of the 500 m scale.
        packet[14] = if (distanceMeters <= scaleDistanceMeters) {
            ((distanceMeters / scaleDistanceMeters) * 100.0)
                .roundToInt()
                .coerceIn(0, 100)
                .toByte()
        } else {
            0xFF.toByte()
        }
        packet[15] = 0x25
        packet[16] = 0x01
        return packet
    }

    /** Пишет цифры расстояния: целые километры в байты 5–9, десятые — в байт 10, сотые доли км — в байты 7–8. */
    private fun encodeDistanceWindow(target: ByteArray, distanceKm: Double) {
        // Zero distance writes only a single 0 in byte 9. Bytes 7, 8 and 10 stay 0xFF.
        if (distanceKm == 0.0) {
            target[9] = 0x00
            return
        }
        if (distanceKm >= 1.0) {
            // Digits are written right-aligned, ending at byte 9. Leading positions that no digit
            // reaches stay 0xFF.
            val wholeKilometers = floor(distanceKm).toInt().coerceIn(0, 99_999)
            val digits = wholeKilometers.toString()
            var targetIndex = 9
            var digitIndex = digits.lastIndex
            while (digitIndex >= 0 && targetIndex >= 5) {
                target[targetIndex] = digits[digitIndex].digitToInt().toByte()
                targetIndex--
                digitIndex--
            }
            // The tenths digit is written only strictly between 1 and 10 km. It is truncated, not
            // rounded: 3.47 gives 4. The 1e-9 keeps 2.3, whose tenths come out as 2.99…, at 3.
            if (distanceKm > 1.0 && distanceKm < 10.0) {
                target[10] = ((distanceKm - wholeKilometers) * 10.0 + 1e-9)
                    .toInt()
                    .coerceIn(0, 9)
                    .toByte()
            }
            return
        }
        // Below 1 km the value is written in hundredths of a km. 0.35 gives 3 in byte 7 and 5 in
        // byte 8; 0.05 gives 5 in byte 8. Values near 1 km that round to 100 are capped at 99.
        val hundreds = (distanceKm * 100.0).roundToInt().coerceIn(0, 99)
        if (hundreds >= 10) {
            target[7] = (hundreds / 10).toByte()
            target[8] = (hundreds % 10).toByte()
            target[9] = 0x00
        } else {
            target[8] = hundreds.toByte()
            target[9] = 0x00
        }
    }
}
