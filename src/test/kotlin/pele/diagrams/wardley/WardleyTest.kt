/*
 * Tests the wardley diagram through parseWardley, buildWardley and render. parseWardley reads
 * components, anchors, pipelines, links, trends, notes, annotations and forces. buildWardley
 * places them as nodes, links and trends on a 0 to 100 grid. Coordinates are written as visibility
 * then evolution and become y then x, with fractions scaled by 100. Range and reference checks
 * raise semantic errors, while malformed coordinate lists raise syntax errors at the offending
 * token.
 */
package pele.diagrams.wardley

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class WardleyTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `components, links, trends, pipelines, annotations, notes and forces render`() {
        val svg = render(
            "wardley-beta\ntitle Bike Repair Shop\nsize [800, 600]\nevolution Novel -> Shop Made -> Packaged -> Utility\n" +
                "anchor Riders [0.95, 0.58]\ncomponent Road Ready Bike [0.80, 0.57] label [15, -6]\ncomponent Jig [0.44, 0.31] (build)\n" +
                "component Electricity [0.12, 0.72] inertia\ncomponent Lamp [0.55, 0.47]\npipeline Lamp {\n  component Oil Lamp [0.33]\n" +
                "  component Desk Lamp [0.56]\n}\nRiders -> Road Ready Bike\nRoad Ready Bike -.-> Jig; needs\nJig +> Electricity\n" +
                "evolve Jig 0.64\nnote \"Shared power\" [0.29, 0.50]\nannotations [0.20, 0.31]\nannotation 1,[0.47, 0.87] \"Power\"\n" +
                "accelerator Demand [0.52, 0.47]\ndeaccelerator Budget [0.42, 0.62]\n",
        ).svg
        for (text in listOf("Bike Repair Shop", "Novel", "Utility", "Riders", "Road Ready Bike", "Jig", "Electricity", "Oil Lamp",
            "Desk Lamp", "needs", "Shared power", "1. Power", "Demand", "Budget")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(1, count(svg, "pele-wardley-anchor\""))
        // Three plain components are expected, though four component lines sit outside the
        // pipeline. Lamp, which the pipeline names, is instead counted once as the pipeline
        // parent.
        assertEquals(3, count(svg, "pele-wardley-component\""))
        // Oil Lamp and Desk Lamp, declared inside the pipeline block, are the two pipeline
        // components.
        assertEquals(2, count(svg, "pele-wardley-pipeline-component\""))
        assertEquals(1, count(svg, "pele-wardley-pipeline-parent\""))
        // Three links. The pattern accepts a quote or a space after pele-edge, so edges with
        // further classes are counted too.
        assertEquals(3, Regex("<g class=\"pele-edge[\" ]").findAll(svg).count())
        // Only the -.-> link is dashed.
        assertEquals(1, count(svg, "pele-wardley-dashed"))
        // Each decoration appears exactly once. The trend comes from evolve Jig, build and inertia
        // come from component suffixes, and the rest come from their own lines.
        for (part in listOf("trend", "build", "inertia", "annotation", "annotations", "note", "accelerator", "deaccelerator")) {
            assertEquals(1, count(svg, "class=\"pele-wardley-$part\""), part)
        }
    }

    @Test
    fun `names may start with a keyword or a strategy`() {
        val model = buildWardley(parseWardley("wardley-beta\ncomponent notes [0.5, 0.4]\ncomponent sizes app [0.7, 0.6] (buy)\n" +
            "component builder [0.3, 0.2]\nnotes -> sizes app\n"), null)
        // Names beginning with notes, sizes or builder are kept whole as component ids rather than
        // split at a keyword.
        assertEquals(listOf("notes", "sizes app", "builder"), model.nodes.map { it.id })
        // The (buy) suffix after the coordinates sets sourceStrategy.
        assertEquals("buy", model.nodes[1].sourceStrategy)
        assertEquals(listOf("notes" to "sizes app"), model.links.map { it.source to it.target })
    }

    @Test
    fun `coordinates are read as visibility then evolution, as fractions or percents`() {
        val model = buildWardley(parseWardley("wardley-beta\ncomponent A [0.25, 40.0]\nevolve A 0.9\nannotations [0.1, 0.2]\n"), null)
        // For [0.25, 40.0], visibility 0.25 becomes y 25, and evolution 40.0 stays 40 as x.
        assertEquals(listOf(40.0, 25.0), listOf(model.nodes[0].x, model.nodes[0].y))
        // evolve A 0.9 gives a target x of 90 and keeps the node's y of 25.
        assertEquals(listOf("A", 90.0, 25.0), model.trends.map { listOf(it.nodeId, it.targetX, it.targetY) }[0])
        // annotations [0.1, 0.2] gives x 20 and y 10, read in the same visibility-then-evolution
        // order.
        assertEquals(listOf(20.0, 10.0), listOf(model.annotationsBox!!.x, model.annotationsBox!!.y))
    }

    @Test
    fun `bad values are semantic errors and a missing comma is a syntax error at the number`() {
        val range = assertThrows<PeleError> { render("wardley-beta\ncomponent A [0.5, 120.0]\n") }
        assertEquals(PeleErrorCode.SEMANTIC, range.code)
        // An evolution of 120.0 is reported as out of range.
        assertTrue(range.message.contains("Component \"A\" evolution must be between"), range.message)
        val pipeline = assertThrows<PeleError> { render("wardley-beta\npipeline X {\n  component A [0.5]\n}\n") }
        // A pipeline named after an undeclared component is rejected.
        assertTrue(pipeline.message.contains("Pipeline \"X\" must reference an existing component"), pipeline.message)
        val syntax = assertThrows<PeleError> { render("wardley-beta\ncomponent A [0.5, 0.5]\ncomponent B [0.5 0.5]\n") }
        assertEquals(PeleErrorCode.SYNTAX, syntax.code)
        // Column 18 is the second 0.5, where a comma was expected after the first.
        assertEquals(listOf(3, 18), listOf(syntax.line, syntax.column))
    }
}
