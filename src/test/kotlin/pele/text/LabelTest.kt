/*
 * Checks label text handling through render, covering markdown in backtick strings, br line breaks
 * and sub tags. It also covers the icon and math resolvers passed in RenderOptions. Resolved icon
 * markup and math SVG are inlined into the output, and math output changes the rendered height.
 */
package pele.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pele.MathMarkup
import pele.RenderOptions
import pele.render

class LabelTest {
    @Test
    fun `markdown is bold, a plain br breaks the line, and tags set styles`() {
        val svg = render("flowchart LR\n  A[\"`**Bold** text`\"] --> B[Line one<br>line two]\n  C[\"H<sub>2</sub>O\"]").svg
        // Bold text gets its own tspan, with a font-weight taken from a CSS variable, ahead of the
        // plain text.
        assertTrue(svg.contains("<tspan x=\"0\" y=\"5.6\" font-weight=\"var(--_w)\">Bold</tspan><tspan> text</tspan>"))
        val lines = Regex("<tspan x=\"0\" y=\"([-\\d.]+)\">(Line one|line two)</tspan>").findAll(svg).map { it.groupValues[1].toDouble() }.toList()
        assertEquals(2, lines.size)
        assertEquals(24.0, lines[1] - lines[0])
        assertTrue(svg.contains("<tspan baseline-shift=\"sub\" font-size=\"smaller\">2</tspan>"))
        // Without markdown the stars stay literal.
        assertTrue(render("flowchart LR\n  A[**stars**]").svg.contains("**stars**"))
    }

    @Test
    fun `icons and math go through the caller's resolvers`() {
        val asked = mutableListOf<String>()
        val svg = render("flowchart LR\n  A[fa:fa-car Car]", RenderOptions(icons = { asked.add(it); "<circle r=\"9\"/>" })).svg
        // distinct allows the resolver to be called more than once, as long as only fa:fa-car is
        // asked for.
        assertEquals(listOf("fa:fa-car"), asked.distinct())
        assertTrue(svg.contains("data-icon=\"fa:fa-car\"") && svg.contains("<circle r=\"9\"/>"))
        // Without an icon resolver, no icon element is drawn.
        assertFalse(render("flowchart LR\n  A[fa:fa-car Car]").svg.contains("pele-icon"))
        val math = RenderOptions(math = { tex, _ -> MathMarkup.Svg("<g data-tex=\"$tex\"/>", 30.0, 40.0) })
        val withMath = render("flowchart LR\n  A[\"\$\$x^2\$\$\"]", math)
        assertTrue(withMath.svg.contains("<g data-tex=\"x^2\"/>"))
        // The math markup makes the rendered height greater than for the same label without the
        // dollar delimiters.
        assertTrue(withMath.height > render("flowchart LR\n  A[\"x^2\"]", math).height)
    }
}
