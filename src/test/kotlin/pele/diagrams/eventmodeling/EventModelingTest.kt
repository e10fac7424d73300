/*
 * Checks the event modeling diagram. One test renders frames, lanes, relations, data, a note and a
 * specification, and counts each kind of group in the SVG. Other tests call `parseEventModel` and
 * `buildEventModel` to check the title lines, and that keywords can stand as names. The last test
 * checks which kind of error is raised for a repeated frame id and for a missing name, and where.
 */
package pele.diagrams.eventmodeling

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class EventModelingTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `frames, lanes, relations, data, notes and specifications render`() {
        // Each `tf`/`rf` line gives an id, a kind and a name, and `->>` names an earlier frame id.
        // A frame's data comes inline in backticks or through a `[[name]]` reference to a `data`
        // block, while `note 03` and `gwt 04` attach to frames by id.
        val svg = render(
            "eventmodeling\ntf 01 ui BookingForm\ntf 02 cmd Workshop.BookRepair ->> 01 `json` { \"bike\": \"tandem\" }\n" +
                "tf 03 evt Workshop.RepairBooked ->> 02 [[RepairSlip]]\ntf 04 rmo Bench.RepairQueue ->> 03\n" +
                "rf 05 pcr Parts.ReserveParts ->> 03\nentity Workshop.Repair\ndata RepairSlip `json` {\n  \"slot\": 7\n}\n" +
                "note 03 {\n  Raised once per booking\n}\ngwt 04\n  given evt RepairBooked\n  when cmd BookRepair\n  then rmo RepairQueue\n",
        ).svg
        for (text in listOf("BookingForm", "BookRepair", "RepairBooked", "RepairQueue", "ReserveParts", "UI/Automation",
            "C/RM: Workshop", "Stream: Workshop", "UI/A: Parts", "&quot;slot&quot;: 7", "Raised once per booking")) {
            assertTrue(svg.contains(text), text)
        }
        // One node for each of the five frame lines; the trailing space in the pattern keeps lane
        // and other group classes out of the count.
        assertEquals(5, count(svg, "class=\"pele-node "))
        // Five groups carry the lane class.
        assertEquals(5, count(svg, "pele-em-lane\""))
        // One edge for each of the four `->>` references.
        assertEquals(4, count(svg, "class=\"pele-edge\""))
        assertEquals(1, count(svg, "pele-em-reset"))
        assertEquals(1, count(svg, "class=\"pele-em-note\""))
        assertEquals(1, count(svg, "class=\"pele-em-specification\""))
    }

    @Test
    fun `title and accessibility lines are read`() {
        // The `title` and `accTitle`/`accDescr` lines each land in their own model field.
        val model = buildEventModel(parseEventModel("eventmodeling\ntitle Loan flow\naccTitle: Loans\naccDescr: Books out\ntf 01 ui LoanDesk\n"), null)
        assertEquals(listOf("Loan flow", "Loans", "Books out"), listOf(model.title, model.accTitle, model.accDescr))
        // The title is drawn as a text node of its own.
        assertTrue(render("eventmodeling\ntitle Loan flow\ntf 01 ui LoanDesk\n").svg.contains(">Loan flow<"))
    }

    @Test
    fun `keywords can be used wherever an identifier is expected`() {
        // `data`, `event`, `text` and `note` all stand where a name is expected, even though some
        // of them also start statements.
        val model = buildEventModel(
            parseEventModel("eventmodeling\ntf 01 ui data\ntf 02 cmd Orders.event ->> 01 [[text]]\ndata text {\n  x\n}\n" +
                "entity note\ngwt 02\n  given ui data\n  then cmd event\n"),
            null,
        )
        assertEquals(listOf("data", "event"), model.boxes.map { it.name })
        // The second box takes the body of the `data text` block it names in `[[text]]`.
        assertEquals("x", model.boxes[1].data)
        assertEquals(listOf("note"), model.entities)
        // `given` keeps only the name; the `ui` kind word is not part of it.
        assertEquals(listOf("data"), model.specifications[0].given)
    }

    @Test
    fun `a repeated frame id and a missing name are errors on their line`() {
        // Reusing id 01 is a semantic error, reported on the line that repeats it.
        val duplicate = assertThrows<PeleError> { render("eventmodeling\ntf 01 ui A\ntf 01 cmd B\n") }
        assertEquals(PeleErrorCode.SEMANTIC, duplicate.code)
        assertEquals(3, duplicate.line)
        val syntax = assertThrows<PeleError> { render("eventmodeling\ntf 01 ui A\ntf 02 cmd ->> 01\n") }
        assertEquals(PeleErrorCode.SYNTAX, syntax.code)
        assertEquals(listOf(3, 11), listOf(syntax.line, syntax.column))
    }
}
