/*
 * Checks pie charts in two ways. render is checked for slices, legend entries and percent labels,
 * and parsePie and buildPie are checked for the stored numbers and for repeated labels. Errors are
 * checked by code, message and position.
 */
package pele.diagrams.pie

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class PieTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `slices, percents, legend values and title render`() {
        // showData makes each legend entry show its value in square brackets.
        val svg = render("pie showData\n  title Loaves\n  \"Rye\" : 30\n  \"Wheat\" : 60.5\n  \"Spelt\" : 9.5\n").svg
        // The values sum to 100 and the percents are rounded, so 60.5 shows as 61% and 9.5 shows
        // as 10%.
        for (text in listOf("Loaves", "Rye [30]", "Wheat [60.5]", "Spelt [9.5]", ">30%<", ">61%<", ">10%<")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(3, count(svg, "class=\"pele-slice\""))
        assertEquals(3, count(svg, "class=\"pele-legend-item\""))
    }

    @Test
    fun `narrow slices get their percent outside and tiny slices are dropped`() {
        // Out of a total of 1056, Thin is about 2.8% and Thinner about 2.4%. Both are narrow
        // enough that their labels go in the outside group.
        val svg = render("pie\n\"Big\" : 1000\n\"Thin\" : 30\n\"Thinner\" : 25\n\"Dust\" : 1\n").svg
        // Dust is under 1%: no slice, but still a legend entry.
        assertEquals(3, count(svg, "class=\"pele-slice\""))
        assertEquals(4, count(svg, "class=\"pele-legend-item\""))
        // The outside labels are the last pele-slice-labels group, cut off at its first closing g
        // tag.
        val outside = svg.substringAfterLast("<g class=\"pele-slice-labels\"").substringBefore("</g>")
        assertTrue(outside.contains(">3%<") && outside.contains(">2%<"), outside)
    }

    @Test
    fun `numbers keep their decimal form and the first label wins`() {
        // Parsing keeps every entry in source order, including the repeated label and the zero
        // value.
        val ast = parsePie("pie\n\"a\" : 1.25\n\"a\" : 7\n\"b\" : 0\n")
        assertEquals(listOf(1.25, 7.0, 0.0), ast.sections.map { it.value })
        // buildPie keeps the first value for a repeated label, so a stays 1.25 and the 7 is
        // dropped, while the zero for b is kept.
        val model = buildPie(ast, null)
        assertEquals(mapOf("a" to 1.25, "b" to 0.0), model.sections)
    }

    @Test
    fun `a negative value is a semantic error`() {
        val error = assertThrows<PeleError> { render("pie\n\"a\" : -2\n") }
        assertEquals(PeleErrorCode.SEMANTIC, error.code)
        // The message quotes the label and shows the value as written.
        assertTrue(error.message.contains("\"a\" has invalid value: -2"), error.message)
    }

    @Test
    fun `a missing colon is a syntax error at the number`() {
        val error = assertThrows<PeleError> { render("pie\n\"a\" : 1\n\"b\" 2\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(5, error.column)
    }
}
