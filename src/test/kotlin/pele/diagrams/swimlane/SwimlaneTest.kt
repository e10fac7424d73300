/*
 * Checks that the swimlane-beta renderer turns each subgraph into a lane. Nodes outside any
 * subgraph are collected into one extra default lane, and that lane is left out when every node
 * sits in a subgraph. Both tests render source text and count class markers in the returned SVG
 * string.
 */
package pele.diagrams.swimlane

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pele.render

class SwimlaneTest {
    /**
     * Counts non-overlapping occurrences by splitting on the text, which gives one more piece than
     * there are matches. For example, "a<g>b<g>" split on "<g>" gives three pieces, so the count
     * is 2.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `groups become lanes and loose nodes fill the default lane`() {
        val source = """
            swimlane-beta LR
              subgraph rider [Rider]
                drop[Drop off bike] --> ok{Approve?}
              end
              subgraph shop [Workshop]
                fix[Replace chain]
              end
              ok -->|yes| fix
              fix --> pick[Collect bike]
        """.trimIndent()
        val svg = render(source).svg
        for (text in listOf("Rider", "Workshop", "Drop off bike", "Approve?", "Replace chain", "Collect bike", "yes")) {
            assertTrue(svg.contains(text), text)
        }
        // Four nodes: drop, ok and fix from the lanes, plus pick from the last line.
        assertEquals(4, count(svg, "<g class=\"pele-node "))
        // Two named lanes plus the default lane for the loose "pick".
        assertEquals(3, count(svg, "<g class=\"pele-cluster pele-lane"))
        assertTrue(svg.contains("data-id=\"__swimlane_default__\""))
        // Three edges: drop to ok, ok to fix labelled yes, and fix to pick.
        assertEquals(3, count(svg, "<g class=\"pele-edge\""))
    }

    @Test
    fun `without loose nodes no default lane is added`() {
        // Both x and y are declared inside subgraph a, so exactly one lane is drawn.
        val svg = render("swimlane-beta TB\n  subgraph a [A]\n    x --> y\n  end\n").svg
        assertEquals(1, count(svg, "<g class=\"pele-cluster pele-lane"))
        assertTrue(!svg.contains("__swimlane_default__"))
    }
}
