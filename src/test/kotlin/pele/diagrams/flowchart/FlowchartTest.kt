/*
 * Checks the flowchart. One test renders shapes, a subgraph, styles and a click link, then counts
 * nodes, clusters and edges. Other tests parse into a `FlowDb` to check subgraph ids and
 * directions, node metadata, edge ids and link styles. The last test checks that syntax errors
 * point at the written source even after trimming.
 */
package pele.diagrams.flowchart

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class FlowchartTest {
    /**
     * Counts non-overlapping occurrences by splitting: one hit yields two pieces, so the result is
     * 1.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * The parse fills the new `FlowDb` in place, and `also` hands that same instance back.
     */
    private fun db(source: String) = FlowDb().also { parseFlowchart(source, it) }

    @Test
    fun `shapes, subgraphs, styles and links render`() {
        // The source mixes bracket shapes, a labelled and a dotted edge, a thick `==>`, `@{}`
        // metadata and a subgraph with its own direction. It ends with an edge to the subgraph, a
        // class and a click.
        val source = """
            flowchart LR
              a[Order in] --> b{Paid?}
              b -->|yes| c([Pack box])
              b -. no .-> d[(Ledger)]
              c ==> e@{ shape: doc, label: "Slip" }
              subgraph ship [Shipping bay]
                direction TB
                f[[Label]] --> g((Van))
              end
              e --> ship
              classDef hot fill:#fdd
              class b hot
              click a "https://example.com/orders" "Order rules"
        """.trimIndent()
        val result = render(source)
        val svg = result.svg
        for (text in listOf("Order in", "Paid?", "Pack box", "Ledger", "Slip", "Shipping bay", "Label", "Van", "yes", "no", "Order rules")) {
            assertTrue(svg.contains(text), text)
        }
        // Seven nodes, a to g; the subgraph `ship` is a cluster, not a node.
        assertEquals(7, count(svg, "<g class=\"pele-node "))
        assertEquals(1, count(svg, "<g class=\"pele-cluster\""))
        // Six edges, among them `e --> ship`, which ends at the subgraph.
        assertEquals(6, count(svg, "<g class=\"pele-edge\""))
        // `class b hot` adds `hot` after the diamond's shape class.
        assertTrue(svg.contains("pele-shape-diam hot"))
        assertEquals("https://example.com/orders", result.links.single().href)
        // An edge between a subgraph and its own member is drawn beside the others.
        val inner = render("flowchart TB\n  subgraph S0 [Group 0]\n    n0\n  end\n  n0 --> a\n  n0 --> b\n  n0 --> S0\n").svg
        // All three edges from n0 are drawn, including the one to the subgraph that holds it.
        assertEquals(3, count(inner, "<g class=\"pele-edge\""))
    }

    @Test
    fun `subgraph titles, generated ids and directions`() {
        // The first subgraph has only a title with a space; the second has an id, a bracketed
        // title, a direction and the list `b & a`.
        val db = db("flowchart LR\n  subgraph Two words\n    a\n  end\n  subgraph s [Named]\n    direction BT\n    b & a\n  end\n")
        // The destructuring needs at least two subgraphs.
        val (plain, named) = db.subgraphs
        // A title with a space cannot be an id, so one is generated.
        assertEquals("subGraph0", plain.id)
        assertEquals("Two words", plain.title)
        // With no `direction` line the subgraph's `dir` stays null.
        assertEquals(null, plain.dir)
        assertEquals("s", named.id)
        assertEquals("BT", named.dir)
        // a already belongs to the first subgraph.
        assertEquals(listOf("b"), named.nodes)
    }

    @Test
    fun `node metadata, edge ids and link styles`() {
        // `e1@` names an edge, the backtick-quoted label is markdown, `A@{...}` sets shape and
        // label after A is used, and `linkStyle 0` styles the first edge.
        val db = db("flowchart TD\n  A e1@--> B[\"`**md**`\"]\n  A e1@-.-> C\n  A@{ shape: doc, label: \"Doc\" }\n  linkStyle 0 stroke:red\n")
        val a = db.nodes.getValue("A")
        assertEquals("doc", a.type)
        assertEquals("Doc", a.text)
        // A label quoted in backticks gets the markdown label type.
        assertEquals("markdown", db.nodes.getValue("B").labelType)
        val (first, second) = db.edges
        assertEquals("e1", first.id)
        assertTrue(first.isUserDefinedId)
        // A taken id falls back to the generated one.
        assertEquals("L_A_C_0", second.id)
        // The `-.->` link gives the dotted stroke.
        assertEquals("dotted", second.stroke)
        // `linkStyle 0` picks the first edge by index, and `fill:none` follows the given style.
        assertEquals(listOf("stroke:red", "fill:none"), first.style)
        // The unknown shape is rejected while parsing, so the `db` helper throws before any
        // render.
        val bad = assertThrows<PeleError> { db("flowchart TD\n  A@{ shape: blob }\n") }
        assertEquals(PeleErrorCode.SEMANTIC, bad.code)
    }

    @Test
    fun `syntax errors point into the written source`() {
        // The spaces after the brace are dropped before lexing; the position must still match.
        val afterBrace = assertThrows<PeleError> { render("flowchart TD\n  A --> B{x}     \n  C -->\n") }
        assertEquals(3 to 8, afterBrace.line to afterBrace.column)
        val open = assertThrows<PeleError> { render("flowchart TD\n  subgraph x\n  A\n") }
        assertEquals(PeleErrorCode.SYNTAX, open.code)
        // The subgraph is never closed, so the parser still expects `end`.
        assertTrue(open.message.contains("Expecting 'end'"), open.message)
    }
}
