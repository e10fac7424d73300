/*
 * Checks radar charts. A shared source is rendered and counted for axis labels, curves, graticule
 * shapes and legend entries. parseRadar then buildRadar are checked for axis order, keyed entries
 * and options. Other tests cover keywords that appear inside names, the semantic error for a keyed
 * curve that misses an axis, and the position of an unclosed curve.
 */
package pele.diagrams.radar

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class RadarTest {
    /**
     * The rye curve lists its values in axis order, while bun keys them by axis name out of order.
     * The ar axis has no bracketed label.
     */
    private val source = """
        radar-beta
          title Loaves
          axis cr["Crust"], cm["Crumb"], ar
          curve rye["Rye"]{70, 85, 60}
          curve bun{ar: 55, cr: 25, cm: 40}
          max 100
          ticks 4
          graticule polygon
    """.trimIndent()

    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `axes, curves, graticule and legend render`() {
        val svg = render(source).svg
        // ar has no label of its own, so its name is drawn as its text.
        for (text in listOf("Loaves", "Crust", "Crumb", ">ar<", "Rye", "bun")) assertTrue(svg.contains(text), text)
        assertEquals(3, count(svg, "class=\"pele-axis-label\""))
        assertEquals(2, count(svg, "<polygon class=\"pele-curve\""))
        // With ticks 4 and a polygon graticule, the graticule group holds four polygons.
        assertEquals(4, count(svg.substringAfter("class=\"pele-graticule\"").substringBefore("</g>"), "<polygon"))
        assertEquals(2, count(svg, "class=\"pele-legend-item\""))
        // The default graticule is circles, with smooth curves.
        val round = render("radar-beta\naxis a, b, c\ncurve x{1, 2, 3}\nshowLegend false\n").svg
        assertEquals(5, count(round, "<circle r="))
        // Without a polygon graticule, the curve is drawn as a path instead of a polygon.
        assertEquals(1, count(round, "<path class=\"pele-curve\""))
        assertEquals(0, count(round, "pele-legend-item"))
    }

    @Test
    fun `keyed entries follow the axis order and options apply`() {
        val model = buildRadar(parseRadar(source), null)
        assertEquals(listOf("Crust", "Crumb", "ar"), model.axes.map { it.label })
        // bun's keyed values are put in axis order cr, cm, ar, which gives 25, 40, 55.
        assertEquals(listOf(25.0, 40.0, 55.0), model.curves[1].entries)
        assertEquals(100.0, model.options.max)
        assertEquals(4.0, model.options.ticks)
        assertEquals("polygon", model.options.graticule)
        // A ticks value of 100 is capped at 32.
        assertEquals(32.0, buildRadar(parseRadar("radar-beta\nticks 100\n"), null).options.ticks)
    }

    @Test
    fun `an option value keyword stays part of a longer name`() {
        // circles and trueish begin with option value keywords, but each is still read as one
        // whole name. The colon after radar-beta is accepted.
        val ast = parseRadar("radar-beta:\naxis circles, trueish\n")
        assertEquals(listOf("circles", "trueish"), ast.axes.map { it.name })
    }

    @Test
    fun `a keyed curve missing an axis is a semantic error`() {
        val error = assertThrows<PeleError> { render("radar-beta\naxis a, b\ncurve c{a: 1}\n") }
        assertEquals(PeleErrorCode.SEMANTIC, error.code)
        // A keyed curve must give a value for every axis, and the message names the missing axis
        // b.
        assertEquals("Missing entry for axis b", error.message)
    }

    @Test
    fun `an unclosed curve is a syntax error at the end`() {
        val error = assertThrows<PeleError> { render("radar-beta\naxis a, b\ncurve c{1, 2\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        // Column 13 is one past the last character of the line, where a closing brace was
        // expected.
        assertEquals(13, error.column)
    }
}
