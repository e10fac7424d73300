/*
 * Covers the block diagram through render and through parseBlock into a BlockDb. The tests check
 * rendered shapes, clusters, edges and dashes, and that a block used again merges into its first
 * declaration. They also check how columns, spaces and composites build the child tree, how
 * classes and styles attach whatever the order of declaration, and the line and column of syntax
 * errors.
 */
package pele.diagrams.block

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class BlockTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * Parses into a fresh BlockDb and returns it, so the tests read the tree and tables without
     * rendering.
     */
    private fun db(src: String) = BlockDb().also { parseBlock(src, it) }

    @Test
    fun `blocks, composites, arrows and edges render with their labels`() {
        // Traced counts: six blocks (dough, proof, ready, wrap, slice and the arrow block go) and
        // one composite, tray. There are three edges, and only the dotted "-.->" adds a
        // stroke-dasharray. A block without a stroke colour must not print the text null.
        val svg = render(
            "---\ntitle: Bakery\n---\nblock-beta\n  columns 3\n  dough[\"Knead\"] proof((\"Proof\")) ready{\"Risen?\"}\n" +
                "  block:tray:2\n    wrap[[\"Wrap\"]] slice{{\"Slice\"}}\n  end\n  go<[\"Serve\"]>(right)\n" +
                "  dough --> proof\n  proof -- \"risen\" --> ready\n  ready -.-> wrap\n"
        ).svg
        for (text in listOf(">Bakery<", ">Knead<", ">Proof<", ">Risen?<", ">Wrap<", ">Slice<", ">Serve<", ">risen<")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(6, count(svg, "class=\"pele-node "))
        assertEquals(1, count(svg, "class=\"pele-cluster\""))
        assertEquals(3, count(svg, "class=\"pele-edge\""))
        assertEquals(1, count(svg, "stroke-dasharray"))
        assertFalse(svg.contains("stroke=\"null\""))
    }

    @Test
    fun `a block used again merges into its first declaration`() {
        // The edge first creates a and b. "b((\"Bin\")):2" then updates b in place as a circle
        // labelled Bin, so the order stays a, b, c. The repeated edge is kept, its id told apart
        // by the sequence prefix in "1-a-b" and "2-a-b".
        val model = db("block-beta\n  a --> b\n  c\n  b((\"Bin\")):2\n  a --> b\n")
        val kids = model.root.children!!
        assertEquals(listOf("a", "b", "c"), kids.map { it.id })
        assertEquals("circle", kids[1].type)
        assertEquals("Bin", kids[1].label)
        assertEquals(listOf("1-a-b", "2-a-b"), model.edges.map { it.id })
        // A block that is never given a label takes its id as the label.
        assertEquals("a", kids[0].label)
    }

    @Test
    fun `columns, spaces and composites build the tree`() {
        // "space:3" adds three space children, each with its own id. "block:g:2" is a composite
        // two columns wide with its own "columns 2". The unnamed composite, with no columns line,
        // keeps the unset value -1.
        val model = db("block-beta\n  columns 4\n  space:3\n  block:g:2\n    columns 2\n    x\n  end\n  block\n    y\n  end\n")
        val kids = model.root.children!!
        assertEquals(4.0, model.root.columns)
        assertEquals(listOf("space", "space", "space", "composite", "composite"), kids.map { it.type })
        assertEquals(3, kids.take(3).map { it.id }.toSet().size)
        assertEquals(2.0, kids[3].columns)
        assertEquals(2.0, kids[3].widthInColumns)
        assertEquals(-1.0, kids[4].columns)
        assertEquals(listOf("x"), kids[3].children!!.map { it.id })
        // A huge space count is capped, so the root has exactly MAX_SPACES children.
        assertEquals(MAX_SPACES.toInt(), db("block-beta\n  space:999999999\n").root.children!!.size)
    }

    @Test
    fun `classes and styles reach blocks declared before or after them`() {
        // The class is applied before a and b exist. The two classDef lines for hot merge in
        // order, and the style line sets styles on both blocks.
        val model = db(
            "block-beta\n  class a,b hot\n  a:2 b\n  classDef hot fill:#fdd,color:#900;\n  classDef hot stroke:#f00\n" +
                "  style a,b stroke-width:3px,stroke:#00f\n"
        )
        val (a, b) = model.root.children!!
        assertEquals(listOf("hot"), a.classes)
        // A block named by a class before its declaration keeps the declared width.
        assertEquals(2.0, a.widthInColumns)
        assertEquals(listOf("hot"), b.classes)
        assertEquals(listOf("stroke-width:3px", "stroke:#00f"), b.styles)
        assertEquals(listOf("fill:#fdd", "color:#900", "stroke:#f00"), model.classes["hot"]!!.styles)
        // The class's "color:#900" also becomes the text style "fill:#900", so text colour is
        // carried as a fill.
        assertEquals(listOf("fill:#900"), model.classes["hot"]!!.textStyles)
    }

    @Test
    fun `syntax errors report their line and column`() {
        for ((src, at) in listOf(
            "block-beta\n  a[\"A\"] --> \n" to (2 to 13),
            "block-beta\n  a\n  end\n" to (3 to 3),
            "block-beta\n  block\n    a\n" to (3 to 6),
        )) {
            val error = assertThrows<PeleError> { render(src) }
            assertEquals(PeleErrorCode.SYNTAX, error.code)
            assertEquals(at, error.line to error.column, src)
        }
    }
}
