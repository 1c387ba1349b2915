/*
 * Checks that UsbProtocol frames survive a round trip, that UsbStreamParser rebuilds frames and
 * ACKs fed in pieces, and that it reports broken input and then finds the next good frame.
 */
package com.bravizo.media.usb

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbStreamParserTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test starts with an empty parser buffer.
     */
    private val parser = UsbStreamParser()
    private val frame = UsbProtocol.buildFrame(0x3DCu.toUShort(), byteArrayOf(1, 2, 3))

    @Test
    fun `a built frame parses back to its id, data and CRC`() {
        // Three data bytes give 13 bytes in all, so a frame adds ten bytes around its data.
        assertEquals(13, frame.size)
        val parsed = UsbProtocol.tryParseProtoFrame(frame)!!
        assertEquals(0x3DCu.toUShort(), parsed.id)
        assertArrayEquals(byteArrayOf(1, 2, 3), parsed.data)
        // The CRC must cover the 9 bytes ahead of the last four.
        assertEquals(UsbProtocol.crc32(frame.copyOf(9)), parsed.crc32)
    }

    @Test
    fun `a frame and an ACK split anywhere, even after the first byte, come out whole`() {
        assertEquals(emptyList<UsbIncomingMessage>(), parser.append(frame.copyOf(1)))
        val frameEvents = parser.append(frame.copyOfRange(1, frame.size))
        assertArrayEquals(frame, (frameEvents.single() as UsbIncomingMessage.Frame).frame.rawFrame)

        // The parser must read an ACK as one status byte followed by the echoed frame.
        val ack = byteArrayOf(1) + frame
        assertEquals(emptyList<UsbIncomingMessage>(), parser.append(ack.copyOf(5)))
        val response = (parser.append(ack.copyOfRange(5, ack.size)).single() as UsbIncomingMessage.Ack).response
        assertEquals(1, response.status)
        assertArrayEquals(frame, response.echoedFrame)
    }

    @Test
    fun `garbage, a bad CRC and a bad length are reported and the stream resyncs`() {
        val badCrc = frame.copyOf().also { it[it.lastIndex] = (it.last() + 1).toByte() }
        // This is sync A5 5A and id 0x3DC, then length bytes 01 02, which read little-endian give
        // the 513 that the warning must name.
        val badLength = byteArrayOf(0xA5.toByte(), 0x5A, 0xDC.toByte(), 0x03, 0x01, 0x02)
        // The lone 0xA5 before 0x13 is not a sync pair. The broken frames must not swallow the
        // good frame after them, so it must be the last event and the only Frame.
        val events = parser.append(byteArrayOf(0x42, 0xA5.toByte(), 0x13) + badCrc + badLength + frame)

        val warnings = events.filterIsInstance<UsbIncomingMessage.ParserWarning>().map { it.message }
        assertTrue(warnings.toString(), warnings.any { it.contains("CRC") })
        assertTrue(warnings.toString(), warnings.any { it.contains("недопустимая длина 513") })
        assertArrayEquals(frame, (events.last() as UsbIncomingMessage.Frame).frame.rawFrame)
        assertEquals(1, events.count { it is UsbIncomingMessage.Frame })
    }
}
