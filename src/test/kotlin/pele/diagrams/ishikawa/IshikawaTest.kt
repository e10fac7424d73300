/*
 * Checks the Ishikawa diagram. One test renders an effect with categories and nested causes, and
 * counts the head and category groups. Another parses into an `IshikawaDb` to check how indents
 * become the tree under `root`. The last test checks where a syntax error is reported when text
 * comes before the keyword.
 */
package pele.diagrams.ishikawa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class IshikawaTest {
    /**
     * Counts non-overlapping occurrences by splitting: two hits make three pieces, giving 2.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `the head, its categories and their nested causes render`() {
        // The line after the header is the effect. Lines indented four spaces are categories, and
        // deeper lines are causes under the line above them.
        val svg = render(
            "ishikawa-beta\nLessons start late\n    Staff\n        Cover teacher missing\n        Long handover\n" +
                "    Timetable\n        Back-to-back rooms\n            Far apart buildings\n    Rooms\n        Broken projector\n    Bells\n",
        ).svg
        for (text in listOf("Lessons start late", "Staff", "Cover teacher missing", "Long handover", "Timetable",
            "Back-to-back rooms", "Far apart buildings", "Rooms", "Broken projector", "Bells")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(1, count(svg, "class=\"pele-ishikawa-head\""))
        // Only Staff, Timetable, Rooms and Bells are categories; the deeper lines are not counted.
        assertEquals(4, count(svg, "class=\"pele-ishikawa-category\""))
    }

    @Test
    fun `indents count from the first cause and never climb above a category`() {
        val db = IshikawaDb()
        // The first cause is indented four spaces and B only two, and each is followed by a deeper
        // child.
        parseIshikawa("ishikawa\nEffect\n    A\n        A1\n  B\n      B1\n", db)
        val root = db.root!!
        assertEquals("Effect", root.text)
        // "  B" is shallower than the first cause but still becomes a category.
        assertEquals(listOf("A", "B"), root.children.map { it.text })
        assertEquals(listOf("A1"), root.children[0].children.map { it.text })
        // Each child hangs under the category line that comes before it.
        assertEquals(listOf("B1"), root.children[1].children.map { it.text })
    }

    @Test
    fun `text before the keyword is a syntax error at its position`() {
        val error = assertThrows<PeleError> { parseIshikawa("\n\nfish\nishikawa\n", IshikawaDb()) }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(1, error.column)
    }
}
