/*
 * Covers the agentflow diagram from source to SVG: kinds and shapes, edge meanings, flows,
 * collapsed flows, globals, nesting checks and error positions. Some tests render through render,
 * and others call the local parse helper to inspect the resulting db: its diagnostics,
 * semanticModel, subgraph and the graph from buildAgentGraph.
 */
package pele.diagrams.agentflow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.ParseLimits
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class AgentflowTest {
    /**
     * Counts non-overlapping occurrences as split pieces minus one: "a b a" split on "a" gives
     * three pieces, so the count is 2.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * Parses straight into the db with no config, no title, no line offset and ParseLimits(500),
     * without rendering.
     */
    private fun parse(source: String) = agentflow.parse(source, emptyMap(), null, 0, ParseLimits(500))

    @Test
    fun `flows, kinds, connectors and edge labels render`() {
        // Traced counts: seven nodes (ask, sort, stock, tune, mech, the connector manual and
        // terms) and one flow, desk. There are three sequence edges (ask to sort, sort to stock,
        // sort to tune) and one failure edge, the "--x" from tune to mech.
        val source = """
            agentflow-beta TB
              accTitle: Repair desk
              flow desk [Front desk]
                ask@{ shape: input, label: "Rider request" } --> sort{Which bench?}
                sort -->|parts| stock[[check_stock]]
                sort -- tuning --> tune{{adjust_gears}}
                tune --x mech@{ shape: task, label: "Hand over" }
              end
              connector manual [Repair manual]
              terms@{ shape: refdoc, label: "Warranty terms" }
        """.trimIndent()
        val svg = render(source).svg
        for (text in listOf("Front desk", "Rider request", "Which bench?", "check_stock", "adjust_gears", "Hand over", "Repair manual", "Warranty terms", "parts", "tuning")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(7, count(svg, "<g class=\"pele-node "))
        assertEquals(1, count(svg, "<g class=\"pele-cluster pele-flow\""))
        assertEquals(3, count(svg, "<g class=\"pele-edge pele-edge-sequence\""))
        assertEquals(1, count(svg, "<g class=\"pele-edge pele-edge-failure\""))
    }

    @Test
    fun `plain nodes take the default shape and links carry their meaning`() {
        // "-->" means sequence, "--x" failure and "-.-" reference. The "e1@" prefix names the
        // second edge and is not read as a node.
        val db = parse("agentflow-beta\n  a --> b\n  b e1@--x c\n  c -.- d{Pick}\n")
        // A plain node is not a "text" shape, so nothing is reported.
        assertEquals(emptyList<Diagnostic>(), db.diagnostics)
        val model = db.semanticModel()
        // A node with no shape is a task, and braces make d a decision.
        assertEquals(listOf("task", "task", "task", "decision"), model.vertices.map { it.vertexKind })
        assertEquals(listOf("sequence", "failure", "reference"), model.edges.map { it.edgeSemantic })
        assertEquals("b" to "c", model.edges[1].start to model.edges[1].end)
        assertTrue(db.edges[1].isUserDefinedId)
    }

    @Test
    fun `collapsed flows take their members' edges and globals leave every flow`() {
        // ledger is written inside bake and also listed in global. The global listing takes it out
        // of the flow, so only k1 and k2 stay as members.
        val db = parse(
            "agentflow-beta LR\n  flow bake [Baking]@{ view: collapsed }\n    k1 --> k2\n    ledger\n  end\n" +
                "  global\n    ledger\n  end\n  r1 --> k1\n  k2 --> r1\n",
        )
        assertEquals(setOf("k1", "k2"), db.subgraph("bake")!!.nodes.toSet())
        // The collapsed flow stands in for its members as one collapsedGroup node. Edges touching
        // k1 or k2 are redirected to bake, giving r1 to bake and bake to r1.
        val graph = buildAgentGraph(db, 8)
        assertEquals("collapsedGroup", graph.nodes.single { it.id == "bake" }.shape)
        assertTrue(graph.nodes.none { it.id == "k1" || it.id == "k2" })
        assertEquals(listOf("r1" to "bake", "bake" to "r1"), graph.edges.map { it.start to it.end })
    }

    @Test
    fun `a nesting loop is dropped with a warning on the member`() {
        // Flow b sits inside a, and the second "flow b" block lists a as a member, which would
        // form a loop. That membership is dropped, leaving exactly one CONTAINMENT_VIOLATION
        // warning that names a.
        val db = parse("agentflow-beta\n  flow a [A]\n    flow b [B]\n      x\n    end\n  end\n  flow b\n    a\n  end\n")
        val warning = db.diagnostics.single()
        assertEquals("CONTAINMENT_VIOLATION", warning.id)
        assertEquals("a", warning.nodeId)
    }

    @Test
    fun `errors carry the written position`() {
        val shape = assertThrows<PeleError> { parse("agentflow-beta\n  x --> y\n  y@{ shape: Blob }\n") }
        assertEquals(PeleErrorCode.SEMANTIC, shape.code)
        assertEquals(3 to 4, shape.line to shape.column)
        val open = assertThrows<PeleError> { render("agentflow-beta\n  flow a [A]\n    x --> y\n") }
        assertEquals(3 to 12, open.line to open.column)
        assertTrue(open.message.contains("Expecting 'end'"), open.message)
    }
}
