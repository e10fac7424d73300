/*
 * Checks the Cynefin diagram from source to SVG and through its model. The first test renders all
 * five domains and two transitions, then counts regions, edges and the overflow badge. It also
 * parses the boundary path data to check that the curves meet. The other tests call `parseCynefin`
 * and `buildCynefin` directly to check how blocks merge and transitions are filtered, and where
 * errors are reported.
 */
package pele.diagrams.cynefin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class CynefinTest {
    /**
     * Counts non-overlapping occurrences by splitting: two hits leave three pieces, so 3 - 1 gives
     * 2.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `domains, items, the overflow badge and transitions render`() {
        // Each domain keyword opens a block of indented quoted items; confusion gets four items,
        // and the last line gives a transition with no label.
        val svg = render(
            "cynefin-beta\ntitle Running the school kitchen\ncomplex\n  \"New menu uptake\"\n  \"Pupil allergy trends\"\n" +
                "complicated\n  \"Oven scheduling\"\nclear\n  \"Washing-up rota\"\nchaotic\n  \"Power cut at lunch\"\n" +
                "confusion\n  \"Odd delivery note\"\n  \"Double-booked hall\"\n  \"Unlabelled crate\"\n  \"Missing rota sheet\"\n" +
                "chaotic --> complex : \"settle\"\ncomplex --> complicated\n",
        ).svg
        for (text in listOf("Running the school kitchen", "Complex", "Complicated", "Clear", "Chaotic", "Confusion",
            "New menu uptake", "Oven scheduling", "Washing-up rota", "Power cut at lunch", "Unlabelled crate", "+1 more", "settle")) {
            assertTrue(svg.contains(text), text)
        }
        // Three of the four confusion items are shown, then the overflow badge.
        assertTrue(!svg.contains("Missing rota sheet"))
        assertEquals(1, count(svg, "pele-cynefin-overflow"))
        // Five regions, one for each domain block in the source.
        assertEquals(5, count(svg, "class=\"pele-cynefin-region\""))
        // One edge for each `-->` line, labelled or not.
        assertEquals(2, count(svg, "class=\"pele-edge\""))
        // The fold and the left horizon end at the centre, where the right horizon starts.
        val (v, u, r) = Regex("<path d=\"M([^\"]+)\"/>").findAll(svg.substringAfter("pele-cynefin-boundaries")).take(3)
            .map { it.groupValues[1].split(" ", "C") }.toList()
        // The regex takes the text after "M" in each `d` attribute, and the split on spaces and
        // "C" turns it into point tokens. The destructuring needs at least three paths after the
        // boundaries marker, or `component3` throws. The test compares the last token of the first
        // two paths with the first token of the third.
        assertEquals(listOf(v.last(), u.last()), listOf(r.first(), r.first()))
    }

    @Test
    fun `blocks keep items across blank lines, a later block replaces an earlier one and self-transitions drop`() {
        // The header ends with a colon, a blank line splits the clear items, `complex "c"` is a
        // one-line block, and two transitions follow: one from a domain to itself and one with an
        // empty label.
        val model = buildCynefin(
            parseCynefin("cynefin-beta:\nclear\n  \"a\"\n\n  \"b\"\ncomplex \"c\"\ncomplex\n  \"d\"\nclear --> clear\nclear --> chaotic : \"\"\n"),
            "Outer",
        )
        // The source has no title line, so the model takes the title passed as the second
        // argument.
        assertEquals("Outer", model.title)
        assertEquals(listOf("a", "b"), model.domains["clear"]!!.items.map { it.label })
        // The second complex block replaces the first, so "c" is gone and only "d" remains.
        assertEquals(listOf("d"), model.domains["complex"]!!.items.map { it.label })
        assertEquals(listOf("clear" to "chaotic"), model.transitions.map { it.from to it.to })
        // The empty quoted label leaves the label null.
        assertNull(model.transitions[0].label)
    }

    @Test
    fun `a transition to something that is not a domain is a syntax error at it`() {
        val error = assertThrows<PeleError> { render("cynefin-beta\ncomplex --> \"x\"\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(listOf(2, 13), listOf(error.line, error.column))
    }
}
