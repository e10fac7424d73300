/*
 * Tests sequence diagrams with one shared source that uses most statement kinds. The render is
 * counted for messages, numbers, frames, notes and activations, and parseSequence into a SeqDb is
 * checked for metadata, boxes, links and numbering. The error tests check syntax and lexical
 * positions and a YAML failure, and the last test checks create and destroy.
 */
package pele.diagrams.sequence

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class SequenceTest {
    /**
     * Seven arrow forms give the seven messages counted below, and autonumber numbers each of
     * them. The + and - suffixes open and close the one activation on C.
     */
    private val source = """
        sequenceDiagram
          title Lending
          autonumber
          actor M as Member
          box Wheat Library
            participant C as Catalogue
          end
          participant K@{ type: database, alias: "Kiosk store" }
          M->>+C: Find title
          C-->>-M: Copies
          loop Each hour
            C-)K: Heartbeat
          end
          alt on shelf
            C-xK: Hold
          else all out
            C--xM: None free
          end
          Note over M,C: Staff assisted
          M<<->>K: Sync
          K-|\M: Half
    """.trimIndent()

    private fun count(svg: String, text: String) = svg.split(text).size - 1

    private fun parsed(src: String) = SeqDb().also { parseSequence(src, it) }

    @Test
    fun `actors, messages, frames and notes render`() {
        val svg = render(source).svg
        // Frame labels are drawn in square brackets.
        for (text in listOf("Lending", "Member", "Catalogue", "Kiosk store", "Library", "Find title", "Copies",
                "Heartbeat", "[Each hour]", "[on shelf]", "[all out]", "None free", "Staff assisted", "Sync", "Half")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(7, count(svg, "class=\"pele-edge pele-message\""))
        assertEquals(7, count(svg, "class=\"pele-sequence-number\""))
        assertEquals(1, count(svg, "class=\"pele-frame pele-frame-loop\""))
        assertEquals(1, count(svg, "class=\"pele-frame pele-frame-alt\""))
        assertEquals(1, count(svg, "class=\"pele-note\""))
        assertEquals(1, count(svg, "class=\"pele-activation\""))
        // The participant declared with type database gets the database actor class.
        assertEquals(1, count(svg, "class=\"pele-node pele-actor pele-actor-database\""))
    }

    @Test
    fun `metadata, menus and numbering reach the model`() {
        // links adds a JSON menu, and link adds one named entry whose address follows @. Both end
        // up in M's links. autonumber 10 5 sets the start and the step.
        val db = parsed(source + "\n  links M: {\"Home\": \"https://example.com\"}\n  link M: Rota @ https://example.com/r" +
            "\n  properties M: {\"class\": \"vip\"}\n  autonumber 10 5\n  M->>K: again")
        assertEquals("Lending", db.title)
        assertEquals("database", db.actors["K"]!!.type)
        assertEquals("Kiosk store", db.actors["K"]!!.description)
        // Only C was declared inside the box.
        assertEquals(listOf("C"), db.boxes.single().actorKeys)
        assertEquals(mapOf("Home" to "https://example.com", "Rota" to "https://example.com/r"), db.actors["M"]!!.links)
        assertEquals("vip", db.actors["M"]!!.properties["class"])
        // Numbering statements are stored among the messages as SeqNumbering entries. The last one
        // is from autonumber 10 5.
        val numbering = db.messages.map { it.message }.filterIsInstance<SeqNumbering>().last()
        assertEquals(10.0, numbering.start)
        assertEquals(5.0, numbering.step)
        assertTrue(numbering.visible)
    }

    @Test
    fun `syntax errors carry their line and column`() {
        val parse = assertThrows<PeleError> { render("sequenceDiagram\n  A->>B: hi\n  A->> : oops\n") }
        assertEquals(PeleErrorCode.SYNTAX, parse.code)
        assertEquals(3, parse.line)
        // Column 8 is the colon, where the receiving participant was expected.
        assertEquals(8, parse.column)
        val lexical = assertThrows<PeleError> { render("sequenceDiagram\n  A->>B: x\n  participant\n") }
        assertTrue(lexical.message.startsWith("Lexical error on line 3"), lexical.message)
        // A participant keyword with no name fails in the lexer at column 14, one past the end of
        // the line.
        assertEquals(14, lexical.column)
        val yaml = assertThrows<PeleError> { render("sequenceDiagram\n  participant A@{ type: [ }\n") }
        // Broken YAML in the @{ } metadata is reported with the SYNTAX code.
        assertEquals(PeleErrorCode.SYNTAX, yaml.code)
    }

    @Test
    fun `a created participant needs a creating message`() {
        // P is created, but no message reaches it, which is a SEMANTIC error.
        val error = assertThrows<PeleError> { render("sequenceDiagram\n  create participant P\n  A->>B: x\n") }
        assertEquals(PeleErrorCode.SEMANTIC, error.code)
        // Once a message reaches P after its creation, the source renders, and destroy P draws a
        // destroy marker.
        assertTrue(render("sequenceDiagram\n  create participant P\n  A->>P: x\n  destroy P\n  A-xP: y").svg
            .contains("class=\"pele-destroy\""))
    }
}
