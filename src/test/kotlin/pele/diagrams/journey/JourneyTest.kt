/*
 * Checks the user journey diagram. A shared source with two sections and three scored tasks is
 * rendered, and its sections, tasks, faces, legend entries and actor dots are counted. The same
 * source is parsed into a `JourneyDb` to check each task's fields and the list of actors. Other
 * tests render it narrow to check the stacked steps, and check where a task with no data fails.
 */
package pele.diagrams.journey

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class JourneyTest {
    /**
     * Each task line is `name: score: people`, and the task belongs to the last `section` above
     * it.
     */
    private val source = """
        journey
          title Market day
          section Morning
            Load van: 4: Grower, Helper
            Set stall: 2: Grower
          section Afternoon
            Count takings: 5: Helper
    """.trimIndent()

    /**
     * Counts non-overlapping occurrences by splitting: three hits make four pieces, giving 3.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `sections, tasks, faces and the actor legend render`() {
        val svg = render(source).svg
        for (text in listOf("Market day", "Morning", "Afternoon", "Load van", "Set stall", "Count takings", "Grower", "Helper")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(3, count(svg, "class=\"pele-node pele-task\""))
        assertEquals(2, count(svg, "class=\"pele-cluster pele-section\""))
        // With scores 4, 2 and 5, this source gets two happy faces and one sad face.
        assertEquals(2, count(svg, "pele-face-happy"))
        assertEquals(1, count(svg, "pele-face-sad"))
        // One legend entry for each of the two distinct actors.
        assertEquals(2, count(svg, "class=\"pele-legend-item\""))
        // One actor dot per person on each card.
        assertEquals(4, count(svg, "class=\"pele-actor\""))
    }

    @Test
    fun `task data gives the score and the people`() {
        val db = JourneyDb()
        parseJourney(source, db)
        assertEquals(listOf("Morning", "Afternoon"), db.sections)
        val load = db.tasks[0]
        // The score is parsed into a Double.
        assertEquals(4.0, load.score)
        assertEquals(listOf("Grower", "Helper"), load.people)
        assertEquals("Morning", load.section)
        // `journeyActors` lists each actor once, in the order first seen: Grower, then Helper.
        assertEquals(listOf("Grower", "Helper"), journeyActors(db.tasks))
    }

    @Test
    fun `a turned journey stacks the steps`() {
        // A `maxWidth` of 200 gives the stacked layout, with one step group per task.
        val svg = render(source, pele.RenderOptions(maxWidth = 200.0)).svg
        assertEquals(3, count(svg, "pele-journey-step"))
        assertTrue(svg.contains("Market day"))
    }

    @Test
    fun `a task without data is a syntax error at the line end`() {
        val error = assertThrows<PeleError> { render("journey\n  section S\n  Task one\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(11, error.column)
    }
}
