/*
 * Checks the ER diagram. One test renders a source with every cardinality and both kinds of line,
 * then checks labels and counts entities, edges and end markers. Other tests parse into an `ErDb`,
 * then check the fields of the edge from `buildErGraph` and the fields on a subgraph. The last two
 * tests check where self-loops land in a narrow drawing and where syntax errors are reported.
 */
package pele.diagrams.er

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.RenderOptions
import pele.render

class ErTest {
    @Test
    fun `an er diagram draws entities, attributes, every cardinality and both line kinds`() {
        // `BOOK["Catalogue book"]` gives the entity a display label, and `MEMBER:::hot` attaches
        // the class defined by `classDef hot`.
        val svg = render(
            "erDiagram\n  MEMBER ||--o{ LOAN : borrows\n  LOAN }|..|{ BRANCH : \"sent to\"\n" +
                "  BOOK u--o| LOAN : lent\n  MEMBER {\n    string name PK \"full name\"\n    int age FK, UK\n  }\n" +
                "  BOOK[\"Catalogue book\"]\n  MEMBER:::hot\n  classDef hot fill:#f96\n",
        ).svg
        for (text in listOf("MEMBER", "LOAN", "BRANCH", "Catalogue book", "borrows", "sent to", "lent", "string", "name", "PK", "full name", "FK, UK")) {
            // Wrapping each text in `>` and `<` matches whole text nodes only, so "PK" cannot be
            // found inside "FK, UK".
            assertTrue(svg.contains(">$text<"), text)
        }
        // Four entities, MEMBER, LOAN, BRANCH and BOOK, each named in at least one relation.
        assertEquals(4, Regex("class=\"pele-node pele-entity").findAll(svg).count())
        // Only the LOAN–BRANCH relation uses `..`; the two `--` relations are counted next.
        assertEquals(1, Regex("pele-er-non-identifying").findAll(svg).count())
        assertEquals(2, Regex("class=\"pele-edge pele-er-identifying").findAll(svg).count())
        // Six ends, two of them optional (a ring beside the bar or foot).
        assertEquals(8, Regex("class=\"pele-marker\"").findAll(svg).count())
        // The two optional ends are drawn as circles, which are among the eight markers counted
        // above.
        assertEquals(2, Regex("<circle class=\"pele-marker\"").findAll(svg).count())
        // The `:::hot` class is appended after the entity's own class on its group.
        assertTrue(svg.contains("pele-entity hot"))
    }

    @Test
    fun `the left cardinality marks the first entity and the line kind follows the relation`() {
        val db = ErDb()
        parseEr("erDiagram\n  A |o..|{ B : r\n", db)
        val edge = buildErGraph(db).edges.single()
        // The symbol left of the line (`|o`) sets the start arrow and the one right of it (`|{`)
        // sets the end.
        assertEquals("zero_or_one", edge.arrowTypeStart)
        assertEquals("one_or_more", edge.arrowTypeEnd)
        assertEquals("dashed", edge.pattern)
        assertEquals("r", edge.label)
    }

    @Test
    fun `a direction inside a subgraph sets that group's direction, and style and class reach it`() {
        val db = ErDb()
        // The top level is LR, the subgraph sets its own TB, and the `style` line ends in trailing
        // spaces.
        parseEr(
            "erDiagram\n  direction LR\n  subgraph Shed [\"Tool shed\"]\n    direction TB\n    TOOL\n    RACK\n  end\n" +
                "  style Shed fill:#bbf  \n  class Shed busy\n",
            db,
        )
        assertEquals("LR", db.direction)
        val shed = db.subgraphs.single()
        // The inner `direction` sets only the subgraph's `dir`; the diagram keeps LR.
        assertEquals("TB", shed.dir)
        assertEquals(listOf("TOOL", "RACK"), shed.nodes)
        // The trailing spaces after the style are trimmed away.
        assertEquals(listOf("fill:#bbf"), shed.cssStyles)
        assertEquals(listOf("busy"), shed.classes)
        // The group node comes first in `nodes` and is labelled with its bracketed title, not with
        // the id `Shed`.
        val group = buildErGraph(db).nodes.first()
        assertTrue(group.isGroup)
        assertEquals("Tool shed", group.label)
    }

    @Test
    fun `a drawing turned top-down sends self-loops out of the right side, clear of the links below`() {
        // Per the test name, a `maxWidth` of 300 turns this LR drawing top-down; PERSON has a
        // self-loop and two links below it.
        val svg = render(
            "erDiagram\n  direction LR\n  PERSON ||--o{ PERSON : manages\n  PERSON ||--o{ TEAM : joins\n  TEAM ||--o{ PROJECT : runs\n",
            RenderOptions(maxWidth = 300.0),
        ).svg
        // Reads the `x` of the text element whose whole content is `label`; `!!` fails the test if
        // no such element exists.
        fun x(label: String) = Regex("<text x=\"([\\d.]+)\"[^>]*>$label<").find(svg)!!.groupValues[1].toDouble()
        assertTrue(x("manages") > x("joins"))
    }

    @Test
    fun `a broken relationship is a syntax error at its token`() {
        // The `~~` in the second relation is not a line kind the parser accepts.
        val error = assertThrows<PeleError> { render("erDiagram\n  A ||--o{ B : x\n  B ||~~ C : y\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(7, error.column)
        assertTrue(error.message!!.contains("Expecting 'NON_IDENTIFYING', 'IDENTIFYING', got '~'"))
    }
}
