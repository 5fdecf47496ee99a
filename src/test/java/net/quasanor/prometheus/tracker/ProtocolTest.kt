/*
 * Checks the text packets that Protocol builds and reads. Each built packet is a '#'-wrapped
 * header, then ';'-separated fields, then a CRLF ending. parseAnswer splits a server line into its
 * header, a numeric id and the rest as data, or gives null.
 */
package net.quasanor.prometheus.tracker

import net.quasanor.prometheus.gelios_tracker_core.model.Position
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage
import net.quasanor.prometheus.gelios_tracker_core.network.Protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    private fun position(time: Long) = Position().apply {
        this.time = time
        latitude = 55.75
        longitude = -37.62
        speed = 1.5f
        bearing = 90.4f
        altitude = 150.6
    }

    @Test
    fun packetsCarryTheirFieldsInOrder() {
        // The time argument and the position's own time are the same, and both lead the expected
        // strings; the two fields after it move by one minute in the second black-box entry, 60 s
        // later.
        val sos = position(1700000000).apply { isSos = true }
        // Latitude and longitude have six decimals and speed is kept as given; bearing 90.4 and
        // altitude 150.6 are rounded to whole numbers; the SOS position has 1 where the plain one
        // has 0.
        val body = "1700000000;141123;221320;55.750000;-37.620000;1.5;90;151;1;0"
        assertEquals("#L#42;NA\r\n", Protocol.createLoginMessage("42", null))
        assertEquals("#L#42;secret\r\n", Protocol.createLoginMessage("42", "secret"))
        assertEquals("#D#$body\r\n", Protocol.createPositionMessage(1700000000, sos))
        assertEquals("#B#1700000000|$body|1700000060;141123;221420;55.750000;-37.620000;1.5;90;151;0;0\r\n",
                Protocol.createBlackBox(1700000000, listOf(sos, position(1700000060))))
        assertEquals("#M#7;a;b\r\n", Protocol.createMessage(7, TextMessage().apply { text = "a;b" }))
        assertEquals("#I#4095;1;2;7;a.jpeg\r\n", Protocol.createPhotoHeader(4095, 1, 2, 7, "a.jpeg"))
        assertEquals("#P#1700000000\r\n", Protocol.createPingMessage(1700000000))
        assertEquals("#AM#7;1\r\n", Protocol.createAnswerMessage(7, 1))
    }

    @Test
    fun answersGiveHeaderIdAndData() {
        fun parse(line: String) = Protocol.parseAnswer(line).let { listOf(it.header, it.time, it.data) }
        assertEquals(listOf("AL", 0L, "1"), parse("#AL#1\r\n"))
        assertEquals(listOf("AD", 7L, "0"), parse("#AD#7;0"))
        assertEquals(listOf("AB", 7L, "20"), parse("#AB#7;20"))
        // One part of a photo against the whole of it.
        assertEquals(listOf("AI", 7L, "2;1"), parse("#AI#7;2;1"))
        assertEquals(listOf("AI", 7L, "1"), parse("#AI#7;1"))
        // Only the first ';' splits the id from the data, so a message text keeps its own.
        assertEquals(listOf("M", 7L, "meet; at 5"), parse("#M#7;meet; at 5"))
    }

    @Test
    fun linesThatAreNoPacketGiveNull() {
        listOf("", "hello", "#AD", "#AD#7", "#AD#x;1", "##7;1").forEach { assertNull(it, Protocol.parseAnswer(it)) }
    }
}
