/*
 * Tests the treemap diagram through parseTreemap, buildTreemap and render. parseTreemap reads
 * indented quoted rows, and buildTreemap turns them into a model of roots with nested children,
 * numeric values and class styles. Rows with children become sections and rows with values become
 * leaves. A classDef line supplies styles that attach to any row marked with :::name.
 */
package pele.diagrams.treemap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class TreemapTest {
    private val source = """
        treemap-beta
        title Budget
        "Classrooms"
            "Books": 14
            "Art room":::hot
              "Paints": 9
              "Brushes": 6
        "Library"
            "Titles": 1,480
        classDef hot fill:#f96,stroke:#333;
    """.trimIndent()

    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `nested sections and leaves render with their values`() {
        val svg = render(source).svg
        for (text in listOf("Budget", "Classrooms", "Books", "Art room", "Paints", "Brushes", "Library", "Titles", "1,480")) {
            assertTrue(svg.contains(text), text)
        }
        // Three sections: Classrooms, Art room and Library. The marker has no closing quote, so
        // the hot-classed section also matches.
        assertEquals(3, count(svg, "class=\"pele-node pele-section"))
        // Four leaves: Books, Paints, Brushes and Titles.
        assertEquals(4, count(svg, "class=\"pele-node pele-leaf\""))
        assertTrue(svg.contains("class=\"pele-node pele-section hot\""))
    }

    @Test
    fun `indentation builds the hierarchy and class styles attach`() {
        val model = buildTreemap(parseTreemap(source), null)
        val (classrooms, library) = model.roots
        assertEquals(listOf("Books", "Art room"), classrooms.children!!.map { it.name })
        assertEquals(listOf(9.0, 6.0), classrooms.children!![1].children!!.map { it.value })
        // The thousands separator in 1,480 is read as 1480.0, while the rendered label keeps the
        // comma.
        assertEquals(1480.0, library.children!![0].value)
        // The classDef body is split on commas and the trailing semicolon is dropped, so
        // fill:#f96,stroke:#333; becomes two entries.
        assertEquals(listOf("fill:#f96", "stroke:#333"), model.classes["hot"])
        assertEquals(listOf("fill:#f96", "stroke:#333"), classrooms.children!![1].cssCompiledStyles)
    }

    @Test
    fun `blanks inside a row and at its end are skipped`() {
        // Row B uses a comma instead of a colon before its value, with spaces around it. Both B
        // and C also carry blanks around and after their class marker.
        val model = buildTreemap(parseTreemap("treemap\n\"A\"   \n  \"B\"  ,  3 :::hot  \n  \"C\" :::hot\n"), null)
        val a = model.roots.single()
        assertEquals(listOf("B", "C"), a.children!!.map { it.name })
        assertEquals(3.0, a.children!![0].value)
        assertEquals("hot", a.children!![1].classSelector)
    }

    @Test
    fun `a bad value is a syntax error at its place`() {
        val error = assertThrows<PeleError> { render("treemap-beta\n\"A\"\n  \"B\": x\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        // Column 8 is where x begins: two spaces, three columns for the quoted B, then the colon
        // and a space.
        assertEquals(8, error.column)
    }
}
