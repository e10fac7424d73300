/*
 * Tests the xychart diagram, where parseXyChart fills an XyChartDb with orientation, axes, titles
 * and bar or line plots, and render draws them. A categorical x-axis list becomes a BandAxis. With
 * no axis lines, a LinearAxis and the y range are derived from the data. Plot data pairs each x
 * category with a value, or with null when values run out, and a null point draws no bar.
 */
package pele.diagrams.xychart

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class XyChartTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    private fun parsed(src: String) = XyChartDb().also { parseXyChart(src, it) }

    private fun bars(svg: String) =
        count(svg.substringAfter("class=\"pele-series pele-bars\"").substringBefore("</g>"), "<rect")

    @Test
    fun `bars, line, axes and titles render`() {
        val svg = render("xychart-beta\ntitle \"Flour\"\nx-axis \"Month\" [jan, feb, mar]\ny-axis \"Cost\" 0 --> 100\nbar [20, 50, 80]\nline [10, 40, 90]\n").svg
        for (text in listOf("Flour", "Month", "Cost", "jan", "feb", "mar", "100")) assertTrue(svg.contains(text), text)
        assertEquals(3, bars(svg))
        assertEquals(1, count(svg, "class=\"pele-series pele-line\""))
    }

    @Test
    fun `a horizontal chart with a missing value draws one bar less`() {
        val db = parsed("xychart-beta horizontal\nx-axis [a, b, c]\nbar \"Sales\" [5, 9]\n")
        assertEquals("horizontal", db.orientation)
        // Three categories meet two values, so c is paired with null.
        assertEquals(listOf("a" to 5.0, "b" to 9.0, "c" to null), db.plots[0].data)
        assertEquals(2, bars(render("xychart-beta horizontal\nx-axis [a, b, c]\nbar \"Sales\" [5, 9]\n").svg))
    }

    @Test
    fun `without axes the data sets a linear x axis and the y range`() {
        val db = parsed("xychart-beta\nline [3, 1, 4]\nbar [8, 2]\n")
        val x = db.xAxis as LinearAxis
        // With no x-axis line, the x range runs from 1 to 3, the length of the three-value line.
        assertEquals(1.0 to 3.0, x.min to x.max)
        // The y range spans all plots: 1 is the smallest value, from the line, and 8 the largest,
        // from the bar.
        assertEquals(1.0 to 8.0, db.yAxis.min to db.yAxis.max)
        // The two bar values are spread over the x range 1 to 3, so their labels are 1 and 3.
        assertEquals(listOf("1" to 8.0, "3" to 2.0), db.plots[1].data)
    }

    @Test
    fun `titles and categories join words and point labels stay`() {
        val db = parsed("xychart-beta\nx-axis Day-of week [\"Mon\", Tue]\ny-axis Rain mm\nline [1 \"wet\", 2]\n")
        // Unquoted title words are joined without spaces, so Day-of week becomes Day-ofweek.
        assertEquals("Day-ofweek", db.xAxis.title)
        assertEquals("Rainmm", db.yAxis.title)
        assertEquals(listOf("Mon", "Tue"), (db.xAxis as BandAxis).categories)
        // A quoted string after a value becomes that point's label. Points without one get an
        // empty string.
        assertEquals(listOf("wet", ""), db.plots[0].pointLabels)
    }

    @Test
    fun `an unclosed list is a syntax error at the line end`() {
        val error = assertThrows<PeleError> { render("xychart-beta\nx-axis [a, b]\nbar [1, 2\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        // Column 10 is just past the last character of "bar [1, 2", at the end of the line.
        assertEquals(10, error.column)
    }
}
