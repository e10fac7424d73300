/*
 * Checks a quadrant chart built from one shared source. The rendered SVG is checked for labels,
 * four quadrant regions and point styles, and parseQuadrant into a QuadrantDb is checked field by
 * field. Separate one-line sources produce the semantic errors for point styles and the syntax
 * error position for a malformed point.
 */
package pele.diagrams.quadrant

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class QuadrantTest {
    /**
     * The classDef for big comes after the Kale point that uses it, yet its radius and stroke
     * width are still expected to apply, alongside Kale's own inline color.
     */
    private val source = """
        quadrantChart
          title Crops
          x-axis Low Effort --> High Effort
          y-axis Low Yield --> High Yield
          quadrant-1 Worth it
          quadrant-2 Easy wins
          quadrant-3 For fun
          quadrant-4 Drop
          Beans: [0.3, 0.6]
          Kale:::big: [0.8, 0.2] color: #cc5500
          classDef big radius: 11, stroke-width: 2px
    """.trimIndent()

    /**
     * Splitting on the marker gives one more piece than there are occurrences, so subtracting one
     * gives the count.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `quadrants, axis labels and styled points render`() {
        val svg = render(source).svg
        for (text in listOf("Crops", "Low Effort", "High Effort", "Low Yield", "High Yield",
            "Worth it", "Easy wins", "For fun", "Drop", "Beans", "Kale")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(4, count(svg, "class=\"pele-quadrant\""))
        // Each point carries its name as data-id, which the next lines use to find Kale's element.
        assertTrue(svg.contains("class=\"pele-point\" data-id=\"Beans\""))
        // The point's own colour and the class's radius and stroke width both apply.
        val kale = svg.substringAfter("data-id=\"Kale\"").substringBefore("/>")
        assertTrue(kale.contains("r=\"11\"") && kale.contains("fill:#cc5500") && kale.contains("stroke-width:2px"), kale)
    }

    @Test
    fun `the parser fills quadrants, axes and points`() {
        // parseQuadrant fills the db it is given, and also returns that same db for the checks.
        val db = QuadrantDb().also { parseQuadrant(source, it) }
        // The four quadrant texts are stored in order, from quadrant-1 to quadrant-4.
        assertEquals(listOf("Worth it", "Easy wins", "For fun", "Drop"), db.quadrants.map { it.text })
        // The y-axis text after --> becomes the top label.
        assertEquals("High Yield", db.yAxisTop?.text)
        // Destructuring takes the first two points in source order.
        val (beans, kale) = db.points
        assertEquals(0.3, beans.x)
        assertEquals("big", kale.className)
        // The radius from classDef is stored as a Double.
        assertEquals(11.0, db.classes["big"]?.radius)
    }

    @Test
    fun `unknown and invalid styles are semantic errors`() {
        val unknown = assertThrows<PeleError> { render("quadrantChart\nA: [0.1, 0.2] size: 3\n") }
        assertEquals(PeleErrorCode.SEMANTIC, unknown.code)
        // A style name that is not supported is rejected, and the message names it.
        assertEquals("style named size is not supported.", unknown.message)
        val bad = assertThrows<PeleError> { render("quadrantChart\nA: [0.1, 0.2] color: red\n") }
        // color must be a hex code, so a colour name is rejected.
        assertTrue(bad.message.contains("please use a valid hex code"), bad.message)
    }

    @Test
    fun `a broken point is a syntax error at its place`() {
        val error = assertThrows<PeleError> { render("quadrantChart\n  x-axis Low --> High\n  A: [0.3 0.4]\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        // Column 10 is just past 0.3, where the comma is missing.
        assertEquals(10, error.column)
    }
}
