/*
 * Tests packet diagrams in two ways. Full renders are checked by their text and node counts, and
 * the parsePacket then buildPacket pipeline is checked through its rows of bit ranges. The layout
 * tests fix where fields split across rows, and the error tests fix the exact code, message,
 * diagram type and position.
 */
package pele.diagrams.packet

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.RenderOptions
import pele.render

class PacketTest {
    /**
     * Splitting on the marker gives one more piece than there are occurrences, so subtracting one
     * gives the count.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * Builds the model without rendering it, and writes each field as its start and end bits cut
     * to integers, one list per row.
     */
    private fun rows(src: String, config: Map<String, Any?> = emptyMap()) =
        buildPacket(parsePacket(src), config, null).rows.map { row -> row.map { "${it.start.toInt()}-${it.end.toInt()}" } }

    @Test
    fun `fields render with their labels, bit numbers and title`() {
        val svg = render("packet-beta\ntitle Frame\n0-15: \"Source\"\n16-31: \"Target\"\n+8: \"Flags\"\n").svg
        // 31 is the last bit of Target. 39 is the last bit of the +8 field, which starts at 32
        // right after Target.
        for (text in listOf("Frame", "Source", "Target", "Flags", ">31<", ">39<")) assertTrue(svg.contains(text), text)
        assertEquals(3, count(svg, "class=\"pele-node\""))
    }

    @Test
    fun `a field crossing the row end is split into the next row`() {
        // +16 after bit 23 covers bits 24 to 39. The default row ends at bit 31, so 32 to 39 moves
        // to a second row.
        assertEquals(listOf(listOf("0-23", "24-31"), listOf("32-39")), rows("packet\n0-23: \"a\"\n+16: \"b\"\n"))
        val config = mapOf("packet" to mapOf("bitsPerRow" to 8.0))
        // With 8 bits per row, +8 after bit 3 covers bits 4 to 11 and is split at bit 7.
        assertEquals(listOf(listOf("0-3", "4-7"), listOf("8-11")), rows("packet\n+4: \"a\"\n+8: \"b\"\n", config))
    }

    @Test
    fun `a narrow width re-splits the rows`() {
        // Four pieces are expected, so at this width each row holds 8 of the 32 bits, and every
        // piece repeats the label.
        val svg = render("packet\n0-31: \"Word\"\n", RenderOptions(maxWidth = 200.0)).svg
        assertEquals(4, count(svg, "class=\"pele-node\""))
        assertEquals(4, count(svg, ">Word<"))
    }

    @Test
    fun `gaps, reversed ranges and zero-bit fields are semantic errors`() {
        // In the three cases, 9-15 leaves bit 8 unused, 7-3 runs backwards, and +0 covers no bits
        // at all.
        for ((src, message) in listOf(
            "packet\n0-7: \"a\"\n9-15: \"b\"\n" to "Packet block 9 - 15 is not contiguous. It should start from 8.",
            "packet\n7-3: \"a\"\n" to "Packet block 7 - 3 is invalid. End must be greater than start.",
            "packet\n+0: \"a\"\n" to "Packet block 0 is invalid. Cannot have a zero bit field.",
        )) {
            val error = assertThrows<PeleError> { render(src) }
            assertEquals(PeleErrorCode.SEMANTIC, error.code)
            assertEquals(message, error.message)
            // The error also records the diagram type, which is packet here.
            assertEquals("packet", error.type)
        }
    }

    @Test
    fun `a field without a colon is a syntax error at the label`() {
        val error = assertThrows<PeleError> { render("packet\n0-7: \"a\"\n8-15 \"b\"\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(6, error.column)
    }
}
