/*
 * Renders kanban sources with render and checks the SVG two ways: by looking for label text and by
 * counting class markers. A broken metadata block must raise a PeleError with a syntax code.
 * Columns sit at two spaces, cards at four, and card extras at six.
 */
package pele.diagrams.kanban

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.RenderOptions
import pele.render

class KanbanTest {
    @Test
    fun `a board draws its columns with their cards and every card field`() {
        // Columns are at two spaces and cards at four. The six-space lines attach an icon and a
        // class to the card just above them, and the last column has no cards.
        val source = "kanban\n  todo[To do]\n    c1[Write tests]@{ ticket: T-1, assigned: 'ann', priority: 'High' }\n" +
            "    c2[Review]\n      ::icon(fa:check)\n  done[Done]\n    c3[Ship it]\n      :::urgent\n  empty[Empty]"
        // The icons option returns the same path for any icon it is asked for, so fa:check
        // resolves and its data-icon attribute is written.
        val svg = render(source, RenderOptions(icons = { "<path d=\"M0 0\"/>" })).svg
        for (text in listOf("To do", "Done", "Empty", "Write tests", "Review", "Ship it", "T-1", "ann")) assertTrue(svg.contains(text), text)
        // Three columns give three section clusters, and the empty column counts as one of them.
        assertEquals(3, Regex("class=\"pele-cluster pele-section").findAll(svg).count())
        assertEquals(3, Regex("class=\"pele-node pele-card").findAll(svg).count())
        // Only c1 sets a priority, so exactly one priority marker is expected.
        assertEquals(1, Regex("class=\"pele-priority\"").findAll(svg).count())
        assertTrue(svg.contains("data-icon=\"fa:check\""))
        // The :::urgent line appends its class after pele-card in the card's class attribute.
        assertTrue(svg.contains("pele-card urgent"))
    }

    @Test
    fun `a ticket or assignee alone may use the whole meta row`() {
        val svg = render(
            "kanban\n  todo\n    b[B]@{ assigned: 'Alexandra Montgomery-Smith' }\n" +
                "    c[C]@{ ticket: VERYLONGTICKETNUMBER-123456789, assigned: 'Bo' }\n"
        ).svg
        assertTrue(svg.contains(">Alexandra Montgomery-Smith</text>"))
        // Beside a short assignee the ticket takes the rest of the row, so it breaks once.
        val ticket = Regex("pele-meta[^>]*>(.*?)</text>").findAll(svg).map { it.groupValues[1] }.first { it.contains("VERY") }
        // Splitting on the tspan opening yields one more part than there are tspans, hence the
        // minus one.
        assertEquals(2, ticket.split("<tspan").size - 1)
    }

    @Test
    fun `card metadata must be valid YAML`() {
        val error = assertThrows<PeleError> { render("kanban\n  todo\n    c1[A]@{ ticket: [ }\n") }
        // An unclosed flow sequence inside the @{ } block is reported as a PeleError with the
        // SYNTAX code.
        assertEquals(PeleErrorCode.SYNTAX, error.code)
    }
}
