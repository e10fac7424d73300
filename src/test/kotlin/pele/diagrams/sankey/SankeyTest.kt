/*
 * Checks sankey diagrams in three areas. render output is checked for nodes, links and their value
 * titles, and the comma-separated parser is checked for quoting and shared nodes. Error positions
 * are checked against the source as the user wrote it, blank lines included.
 */
package pele.diagrams.sankey

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class SankeyTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * parseSankey receives both the text from prepareTextForParsing and the original source.
     */
    private fun parsed(src: String) = SankeyDb().also { parseSankey(prepareTextForParsing(src), it, src) }

    @Test
    fun `nodes, weighted flows and values render`() {
        val svg = render("sankey-beta\nWell,Tank,12\nWell,Trough,4\nTank,Beds,9\nTrough,Beds,2\n").svg
        // 16 is Well's outflow, 12 plus 4, and 11 is Beds' inflow, 9 plus 2.
        for (text in listOf("Well", "Tank", "Trough", "Beds", ">16<", ">11<")) assertTrue(svg.contains(text), text)
        assertEquals(4, count(svg, "class=\"pele-sankey-node\""))
        assertEquals(4, count(svg, "class=\"pele-sankey-link\""))
        assertTrue(svg.contains("<title>Well → Tank: 12</title>"))
        assertTrue(svg.contains("<title>Trough → Beds: 2</title>"))
    }

    @Test
    fun `quoted fields keep commas and doubled quotes, and names are shared`() {
        // The blank line is skipped, and a doubled quote inside quotes becomes one quote. A quoted
        // comma stays in the name, and the spaces around B are dropped so it matches the earlier
        // B.
        val db = parsed("sankey\n\n\"He said \"\"hi\"\"\",B,3\n\"x, y\", B ,2.5\n")
        assertEquals(listOf("He said \"hi\"", "B", "x, y"), db.nodes.map { it.id })
        assertEquals(listOf(3.0, 2.5), db.links.map { it.value })
        // Links hold the node objects themselves, so the second link's target is the same B
        // instance.
        assertTrue(db.links[1].target === db.nodes[1])
    }

    @Test
    fun `errors point into the original source past blank lines`() {
        val missing = assertThrows<PeleError> { render("sankey-beta\n\n\nA,B,10\n\n  A,C\n") }
        assertEquals(PeleErrorCode.SYNTAX, missing.code)
        assertEquals(6 to 6, missing.line to missing.column)
        val nan = assertThrows<PeleError> { render("sankey-beta\nA,B,x1\n") }
        // Column 5 is where x1 begins.
        assertEquals(2 to 5, nan.line to nan.column)
        assertTrue(nan.message.contains("Expecting a number"), nan.message)
    }
}
