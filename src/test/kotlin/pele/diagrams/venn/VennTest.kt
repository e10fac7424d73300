/*
 * Tests the venn diagram, where parseVenn fills a VennDb with sets, unions, text nodes, styles and
 * a title. render draws the circles, texts and any styled overlap. Indented text lines attach to
 * the most recent set or union. Unions must name several already declared sets, and missing sizes
 * are derived from the number of sets in the subset.
 */
package pele.diagrams.venn

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class VennTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `sets, overlap labels, texts, styles and title render`() {
        val svg = render(
            "venn-beta\ntitle Club member hobbies\nset G [\"Gardening\"] : 20\nset K [\"Baking\"] : 15\nset R [\"Reading\"] : 10\n" +
                "union G, K [\"Jam making\"] : 5\n  text Chutney\n  text Pickles\nunion G, R : 3\nunion G, K, R : 1\n" +
                "text G, K \"Fairs\"\nstyle G fill: #ff9999, stroke: red\nstyle G, K fill: \"#cccccc\"\n",
        ).svg
        for (text in listOf("Club member hobbies", "Gardening", "Baking", "Reading", "Jam making", "Chutney", "Pickles", "Fairs")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(3, count(svg, "class=\"pele-venn-set\""))
        // Three texts: Chutney and Pickles indented under the G, K union, plus the separate text
        // line for G, K.
        assertEquals(3, count(svg, "class=\"pele-venn-text\""))
        // Only the styled overlap is painted over the circles.
        assertEquals(1, count(svg, "class=\"pele-venn-overlap\""))
        // The colour from the unquoted style on G reaches the SVG.
        assertTrue(svg.contains("#ff9999"))
    }

    @Test
    fun `indented texts join the last subset and sizes default to 10 over n squared`() {
        val db = VennDb()
        parseVenn("venn-beta\ntitle Reading\nset A\nset B : 4\nunion A, B [\"Both\"]\n  text x\n  text \"y\" [\"Why\"]\n", db)
        assertEquals("Reading", db.title)
        // A missing size is 10 divided by the square of the subset's set count. A gives 10/1 = 10
        // and the union of A and B gives 10/4 = 2.5, while B keeps its given 4.
        assertEquals(listOf(10.0, 4.0, 2.5), db.subsets.map { it.size })
        assertEquals(listOf(null, null, "Both"), db.subsets.map { it.label })
        // Both texts follow the union line, so each takes that union's sets, A and B.
        assertEquals(listOf(listOf("A", "B"), listOf("A", "B")), db.textNodes.map { it.sets })
        // The bracketed label Why is used for text y, while x has no label, so its id stands.
        assertEquals(listOf("x", "Why"), db.textNodes.map { it.label ?: it.id })
    }

    @Test
    fun `unions need several known sets`() {
        val unknown = assertThrows<PeleError> { render("venn-beta\nset A\nunion A, B\n") }
        assertEquals(PeleErrorCode.SEMANTIC, unknown.code)
        assertTrue(unknown.message.contains("unknown set identifier: B"), unknown.message)
        val single = assertThrows<PeleError> { render("venn-beta\nset A\nunion A\n") }
        assertTrue(single.message.contains("union requires multiple identifiers"), single.message)
    }

    @Test
    fun `a size that is not a number is a syntax error at it`() {
        val error = assertThrows<PeleError> { render("venn-beta\nset A\nset B [x] : abc\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        // Column 13 is where abc starts after "set B [x] : ".
        assertEquals(listOf(3, 13), listOf(error.line, error.column))
    }
}
