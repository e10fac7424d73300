/*
 * Renders mindmap sources and checks the SVG for node shapes, classes and bold markdown. It then
 * checks that an unclosed node and a second root each raise a PeleError with the expected code,
 * and that the unclosed node also reports its exact position.
 */
package pele.diagrams.mindmap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class MindmapTest {
    @Test
    fun `a mindmap draws every node in its shape, with classes and markdown`() {
        // Seven nodes use five bracket styles. The :::important line adds a class to the Planting
        // node, and the square brackets on that node give it the rect shape.
        val svg = render("mindmap\n  plan[Garden plan]\n    g1(Layout)\n      g2{{Bed sketches}}\n      g3))Walkabout((\n" +
            "    g4[Planting]\n      :::important\n      g5)Herbs(\n      g6[\"`**Fruit** bushes`\"]").svg
        for (label in listOf("Garden plan", "Layout", "Bed sketches", "Walkabout", "Planting", "Herbs", "bushes")) {
            assertTrue(svg.contains(label), label)
        }
        // The trailing space in the pattern matches exactly once per node, so the count is seven.
        assertEquals(7, Regex("class=\"pele-node ").findAll(svg).count())
        for (shape in listOf("hex", "bang", "cloud", "rounded")) assertTrue(svg.contains("pele-shape-$shape"), shape)
        assertTrue(svg.contains("pele-shape-rect important"))
        // Bold markdown text gets its weight from the --_w variable.
        assertTrue(svg.contains("font-weight=\"var(--_w)\">Fruit"))
    }

    @Test
    fun `an unclosed node and a second root are errors`() {
        val syntax = assertThrows<PeleError> { render("mindmap\n  root((Root))\n    a[unclosed\n") }
        assertEquals(PeleErrorCode.SYNTAX, syntax.code)
        assertEquals(3, syntax.line)
        assertEquals(15, syntax.column)
        // Two nodes at the root indentation make two roots, which is a SEMANTIC error rather than
        // a syntax one.
        assertEquals(PeleErrorCode.SEMANTIC, assertThrows<PeleError> { render("mindmap\n  a\n  b\n") }.code)
    }
}
