/*
 * Exercises the timeline diagram both through render and through parseTimeline filling a
 * TimelineDb directly. The shared source has three periods: one before any section and one in each
 * of two named sections. One period holds three events, split between its own line and a
 * continuation line. The tests pin rendered class counts, the parsed title, accessibility title,
 * default direction and section indices, and the codes and positions of semantic and syntax
 * errors.
 */
package pele.diagrams.timeline

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class TimelineTest {
    private val source = """
        timeline
          title Harbour history
          accTitle: Harbour
          1850 : Pier built
          section Trade
          1901 : Warehouse : Crane
               : Customs post
          section Leisure
          1960 : Marina
    """.trimIndent()

    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * Parses into a fresh TimelineDb and returns it, so each call starts from empty state.
     */
    private fun parsed(src: String) = TimelineDb().also { parseTimeline(src, it) }

    @Test
    fun `periods, events and sections render`() {
        val svg = render(source).svg
        for (text in listOf("Harbour history", "1850", "Pier built", "Trade", "Warehouse", "Crane", "Customs post", "Leisure", "Marina")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(3, count(svg, "class=\"pele-node pele-period\""))
        // Five events: Pier built, Warehouse, Crane, Customs post and Marina.
        assertEquals(5, count(svg, "class=\"pele-node pele-event\""))
        assertEquals(2, count(svg, "class=\"pele-cluster pele-section\""))
    }

    @Test
    fun `events join the latest period and periods keep their section`() {
        val db = parsed(source)
        assertEquals("Harbour history", db.title)
        assertEquals("Harbour", db.accTitle)
        // The header has no direction, so the default LR is kept.
        assertEquals("LR", db.direction)
        val (pier, warehouse, marina) = db.periods
        // 1850 comes before any section line, so its index is -1. Later periods take the
        // zero-based index of the latest section seen.
        assertEquals(-1, pier.sectionIndex)
        assertEquals(0, warehouse.sectionIndex)
        assertEquals(1, marina.sectionIndex)
        // The space before the second colon stays in "Warehouse ". The continuation line starting
        // with a colon adds Customs post to the same period.
        assertEquals(listOf("Warehouse ", "Crane", "Customs post"), warehouse.events)
    }

    @Test
    fun `the header variant sets the direction`() {
        assertEquals("TD", parsed("timeline TD\n  1 : a").direction)
        assertEquals("LR", parsed("timeline LR\n  1 : a").direction)
        assertTrue(render("timeline TD\n  Spring : Sowing").svg.contains("Sowing"))
    }

    @Test
    fun `an event before any period is a semantic error`() {
        // A line starting with a colon has no earlier period to join.
        val error = assertThrows<PeleError> { render("timeline\n  : orphan\n") }
        assertEquals(PeleErrorCode.SEMANTIC, error.code)
        assertEquals("timeline", error.type)
    }

    @Test
    fun `a second header is a syntax error at its place`() {
        val error = assertThrows<PeleError> { render("timeline\n  1 : a\n  timeline\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(3, error.column)
    }
}
