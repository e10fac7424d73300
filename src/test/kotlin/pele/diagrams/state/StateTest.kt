/*
 * Checks state diagrams. One large render is counted for composites, region dividers, pseudo
 * states, notes, transitions and links. parseState into a StateDb is checked for generated ids,
 * region parents, directions, descriptions and class styles. The last test checks the syntax
 * errors for a doubled arrow, an unclosed composite and an unclosed note.
 */
package pele.diagrams.state

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class StateTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    private fun db(source: String) = StateDb().also { parseState(source, it) }

    @Test
    fun `composites, regions, pseudo states and notes render`() {
        // The -- line splits Lessons into two regions, each with its own [*], so with the root
        // there are three start states. The twelve --> lines give twelve transitions, and the note
        // adds one note edge.
        val result = render(
            """
            stateDiagram-v2
                direction LR
                [*] --> Lessons
                state Lessons {
                    [*] --> Teaching
                    Teaching --> Recess : bell
                    --
                    [*] --> Register
                }
                state split <<fork>>
                state meet <<join>>
                state pick <<choice>>
                Lessons --> split
                split --> Sports
                split --> Choir
                Sports --> meet
                Choir --> meet
                meet --> pick
                pick --> Home : collected
                Home --> [*]
                note left of Home : Last bell
                click Home "https://example.com/home" "Pickup rules"
            """.trimIndent(),
        )
        val svg = result.svg
        for (text in listOf("Lessons", "Teaching", "Recess", "Register", "Sports", "Choir", "Home", "bell", "collected", "Last bell", "Pickup rules")) {
            assertTrue(svg.contains(text), text)
        }
        // Only Lessons is a composite, while split, meet and pick draw as fork, join and choice
        // pseudo states.
        assertEquals(1, count(svg, "<g class=\"pele-cluster pele-state-composite\""))
        assertEquals(1, count(svg, "<path class=\"pele-divider\""))
        assertEquals(3, count(svg, "pele-state-start\""))
        for (kind in listOf("end", "fork", "join", "choice")) assertEquals(1, count(svg, "pele-state-$kind\""), kind)
        // The six plain states are Teaching, Recess, Register, Sports, Choir and Home.
        assertEquals(6, count(svg, "<g class=\"pele-node pele-state\""))
        assertEquals(1, count(svg, "<g class=\"pele-note\""))
        assertEquals(12, count(svg, "pele-edge pele-transition"))
        assertEquals(1, count(svg, "pele-edge pele-note-edge"))
        // The click statement adds the only link in the result, and its tooltip text appears in
        // the SVG.
        assertEquals("https://example.com/home", result.links.single().href)
    }

    @Test
    fun `start and end states, regions and directions are resolved`() {
        // A has two regions with a [*] in each, and D sets its own direction.
        val db = db("stateDiagram-v2\n  direction BT\n  [*] --> A\n  state A {\n    [*] --> B\n    --\n    C --> [*]\n  }\n  A --> [*]\n  state D {\n    direction LR\n    E\n  }\n")
        // The root direction comes from its direction statement.
        assertEquals("BT", db.direction)
        val ids = db.graph.nodes.map { it.id }
        // The root pseudo states are root_start and root_end, and the regions get numbered divider
        // ids in order.
        assertTrue(ids.containsAll(listOf("root_start", "root_end", "divider-id-1", "divider-id-2")), ids.toString())
        // A [*] inside a region is named after that region, not after the composite.
        assertTrue(ids.contains("divider-id-1_start") && ids.contains("divider-id-2_end"), ids.toString())
        // A direction inside a composite is stored on that composite's node.
        assertEquals("LR", db.graph.nodes.single { it.id == "D" }.dir)
        // Region nodes take their composite as their parent.
        assertEquals("A", db.graph.nodes.single { it.id == "divider-id-1" }.parentId)
        // A --> [*] at the root ends at root_end.
        assertEquals(listOf("A" to "root_end"), db.relations.filter { it.id1 == "A" }.map { it.id1 to it.id2 })
    }

    @Test
    fun `descriptions and classes gather on one state`() {
        // The quoted name becomes L's label and each L : line adds a description, and L's shape is
        // expected to be rectWithTitle.
        val db = db("stateDiagram\n  state \"Long name\" as L\n  L : first\n  L : second\n  classDef warm fill:#f96,color:#000\n  class L warm\n")
        val l = db.graph.nodes.single { it.id == "L" }
        assertEquals("rectWithTitle", l.shape)
        assertEquals("Long name", l.label)
        assertEquals(listOf("first", "second"), l.description)
        // class L warm copies the classDef styles onto L.
        assertEquals(listOf("fill:#f96", "color:#000"), l.cssCompiledStyles)
        // The color property in classDef is stored as a fill text style.
        assertEquals(listOf("fill:#000"), db.classes.getValue("warm").textStyles)
    }

    @Test
    fun `syntax errors carry line and column`() {
        val arrow = assertThrows<PeleError> { render("stateDiagram-v2\n  A --> B\n  B --> --> C\n") }
        assertEquals(PeleErrorCode.SYNTAX, arrow.code)
        // Column 9 is where the second arrow begins.
        assertEquals(3 to 9, arrow.line to arrow.column)
        val open = assertThrows<PeleError> { render("stateDiagram-v2\n  state A {\n    B --> C\n") }
        // A composite that is never closed fails where its closing token is expected.
        assertTrue(open.message.contains("Expecting 'STRUCT_STOP'"), open.message)
        val note = assertThrows<PeleError> { render("stateDiagram-v2\n  note right of A\n    never closed\n") }
        // A note that is never closed is a syntax error.
        assertEquals(PeleErrorCode.SYNTAX, note.code)
    }
}
