/*
 * Tests the treeView diagram, where readTreeView reads rows of names nested either by indentation
 * or by box-drawing prefixes. buildTreeView turns those rows into a tree of named nodes typed
 * directory or file. Rows may carry a ::: class, an icon(...) and a ## description. render draws
 * the rows, icons and guide paths. Errors in box-drawing sources must still report the line and
 * column of the text as written.
 */
package pele.diagrams.treeview

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class TreeViewTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /** Each node as "depth:name:type", depth-first. */
    private fun shape(node: TreeNode, depth: Int = 0): List<String> =
        node.children.flatMap { listOf("$depth:${it.name}:${it.nodeType}") + shape(it, depth + 1) }

    @Test
    fun `rows, title, annotations and guides render`() {
        val svg = render(
            "treeView-beta\ntitle Allotment records\n\"allotment/\"\n    \"seasons/\" ::: highlight\n" +
                "        spring.txt ## sowing notes\n        summer.txt icon(file)\n    rota.csv\n",
        ).svg
        for (text in listOf("Allotment records", ">allotment<", ">seasons<", "spring.txt", "sowing notes", "summer.txt", "rota.csv")) {
            assertTrue(svg.contains(text), text)
        }
        // Two directories: allotment and seasons. The >allotment< check shows that the trailing
        // slash is not part of the drawn name.
        assertEquals(2, count(svg, "pele-tree-dir"))
        // Three files: spring.txt, summer.txt and rota.csv.
        assertEquals(3, count(svg, "pele-tree-file"))
        assertEquals(1, count(svg, "class=\"pele-tree-highlight\""))
        assertEquals(1, count(svg, "class=\"pele-icon\""))
        // Only the first guides group is searched, up to its first closing tag, and it holds two
        // paths.
        assertEquals(2, count(svg.substringAfter("pele-tree-guides").substringBefore("</g>"), "<path"))
    }

    @Test
    fun `box-drawing and indented sources build the same tree`() {
        val boxed = buildTreeView(readTreeView("treeView-beta\nrecipes/\n├── breads/\n│   ├── rye.txt\n│   └── sweet/\n│       └── brioche.txt\n└── index.txt\n"), null)
        val indented = buildTreeView(readTreeView("treeView-beta\nrecipes/\n  breads/\n    rye.txt\n    sweet/\n      brioche.txt\n  index.txt\n"), null)
        val expected = listOf("0:recipes:directory", "1:breads:directory", "2:rye.txt:file", "2:sweet:directory",
            "3:brioche.txt:file", "1:index.txt:file")
        assertEquals(expected, shape(boxed.root))
        assertEquals(expected, shape(indented.root))
        // Seven counts the six listed nodes plus the root that shape leaves out.
        assertEquals(7, boxed.count)
    }

    @Test
    fun `annotations are read and an empty icon means none`() {
        // An empty icon() yields the value none, even though a non-null second argument is passed
        // to buildTreeView.
        val node = buildTreeView(readTreeView("treeView-beta\na.txt ::: x icon() ## about a\n"), "Fallback").root.children[0]
        assertEquals(listOf("x", "none", "about a"), listOf(node.cssClass, node.icon, node.description))
    }

    @Test
    fun `errors in box-drawing sources point at the original line and column`() {
        val lexical = assertThrows<PeleError> { render("treeView-beta\nroot/\n├── a.txt\n│   └── \"b.txt\n") }
        assertEquals(PeleErrorCode.SYNTAX, lexical.code)
        // Column 9 is the opening quote of the unclosed name. The prefix │, three spaces, └── and
        // one space take the first eight columns.
        assertEquals(listOf(4, 9), listOf(lexical.line, lexical.column))
        assertTrue(lexical.message.contains("│   └── \"b.txt"), lexical.message)
        // Switching from box-drawing prefixes to plain indentation partway through is rejected at
        // the row where the switch happens.
        val mixed = assertThrows<PeleError> { render("treeView-beta\nroot/\n├── a.txt\n  b.txt\n") }
        assertEquals(4, mixed.line)
        assertTrue(mixed.message.contains("Unexpected indentation"), mixed.message)
        assertEquals(4, assertThrows<PeleError> { render("treeView-beta\nroot/\n├── a.txt\n│   └── \n") }.line)
    }
}
