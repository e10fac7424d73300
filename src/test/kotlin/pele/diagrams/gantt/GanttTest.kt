package pele.diagrams.gantt

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.RenderOptions
import pele.render

/** Every expected time is built in local time as well, so no test depends on the machine's zone. */
class GanttTest {
    /**
     * JsDate months count from zero, so local(2024, 0, 10) is 10 January.
     */
    private fun local(y: Int, m: Int, d: Int, h: Int = 0) = JsDate.local(y.toDouble(), m.toDouble(), d.toDouble(), h.toDouble()).getTime()

    private fun count(svg: String, text: String) = svg.split(text).size - 1

    private fun tasks(body: String): Map<String, GanttTask> {
        val db = GanttDb()
        parseGantt("gantt\n  dateFormat YYYY-MM-DD\n$body", db)
        // The reference time passed to getTasks is fixed, so results never depend on the clock.
        return db.getTasks(local(2024, 0, 1)).associateBy { it.id }
    }

    @Test
    fun `sections, tasks, markers, ticks and links render`() {
        val source = """
            gantt
              title Bakery refit
              dateFormat YYYY-MM-DD
              axisFormat %d %b
              tickInterval 1week
              weekday monday
              excludes weekends
              section Build
              Strip out   :done, s1, 2024-01-02, 3d
              Wiring      :active, w1, after s1, 4d
              Ovens       :crit, o1, after w1, until g1
              section Open
              Go live     :milestone, g1, 2024-01-22, 0d
              Inspection  :vert, v1, 2024-01-15, 0d
              click o1 href "https://example.com/ovens"
        """.trimIndent()
        // "now" is fixed at noon on the 10th, inside the chart, so the today marker is drawn.
        val result = render(source, RenderOptions(now = local(2024, 0, 10, 12)))
        val svg = result.svg
        for (text in listOf("Bakery refit", "Build", "Open", "Strip out", "Wiring", "Ovens", "Go live", "Inspection", "08 Jan", "15 Jan", "22 Jan")) {
            assertTrue(svg.contains(text), text)
        }
        // The tasks group opens with the same prefix as the four task groups.
        assertEquals(5, count(svg, "<g class=\"pele-task"))
        for (cls in listOf("pele-done", "pele-active", "pele-crit", "pele-milestone", "pele-today", "pele-vert", "pele-excluded")) {
            assertTrue(svg.contains(cls), cls)
        }
        assertEquals("https://example.com/ovens", result.links.single().href)
    }

    @Test
    fun `dependencies, durations and excluded days set the dates`() {
        // a starts on Friday the 5th. Two days would end on the 7th, but the weekend moves the end
        // to the 9th.
        val t = tasks(
            """
              excludes weekends, 2024-01-10
              Fri :a, 2024-01-05, 2d
              After :b, after a, 1d
              Until :c, 2024-01-02, until b
            """.trimIndent(),
        )
        val plain = tasks("  Month :m, 2024-01-31, 1M\n  Hours :h, 2024-01-03, 6h\n")
        // Saturday and Sunday push the end of a out by two days, the 10th pushes b by one.
        assertEquals("2024-01-09", isoDate(t.getValue("a").endTime!!))
        assertEquals("2024-01-11", isoDate(t.getValue("b").endTime!!))
        // b starts where a ends, at midnight on the 9th.
        assertEquals(local(2024, 0, 9), t.getValue("b").startTime!!.getTime())
        // c runs until b starts (the 9th); the three excluded days on the way push it to the 12th.
        assertEquals("2024-01-12", isoDate(t.getValue("c").endTime!!))
        // A month from the 31st ends on the last day of the next month.
        assertEquals("2024-02-29", isoDate(plain.getValue("m").endTime!!))
        // Six hours from midnight on the 3rd end at 06:00 local time.
        assertEquals(local(2024, 0, 3, 6), plain.getValue("h").endTime!!.getTime())
        // With dateFormat X a start in digits counts seconds, as an end does.
        val db = GanttDb()
        parseGantt("gantt\n  dateFormat X\n  A :a, 1700000000, 1700086400\n", db)
        // Seconds are multiplied by 1000: 1700000000 s is 1_700_000_000_000 ms.
        assertEquals(1_700_000_000_000.0, db.getTasks(0.0).single().startTime!!.getTime())
    }

    @Test
    fun `a start off the date format falls back to the free-form parser`() {
        val t = tasks("  A :a, 2024-01-08T10:00, 1d\n  B :b, Jan 8 2024, 1d\n  C :c, 2024-01-08T10:00Z, 1d\n")
        // Without a zone the start is read as local time.
        assertEquals(local(2024, 0, 8, 10), t.getValue("a").startTime!!.getTime())
        assertEquals(local(2024, 0, 8), t.getValue("b").startTime!!.getTime())
        // The trailing Z makes C a UTC instant, so it is compared in raw milliseconds.
        assertEquals(1_704_708_000_000.0, t.getValue("c").startTime!!.getTime())
        // A start that no parser accepts is a semantic error, not a syntax error.
        val error = assertThrows<PeleError> { tasks("  A :a, someday, 1d\n") }
        assertEquals(PeleErrorCode.SEMANTIC, error.code)
    }

    @Test
    fun `Date parse reads the ISO form, then the legacy forms`() {
        // A date-only ISO form is UTC, zones are honoured, hour 24 is the next midnight.
        assertEquals(1_704_672_000_000.0, JsDate.parse("2024-01-08"))
        assertEquals(1_704_700_830_500.0, JsDate.parse("2024-01-08T10:00:30.5+02:00"))
        assertEquals(1_704_758_400_000.0, JsDate.parse("2024-01-08T24:00Z"))
        assertEquals(1_704_704_400_000.0, JsDate.parse("Mon Jan 08 2024 10:00:00 GMT+0100 (CET)"))
        assertEquals(1_704_736_800_000.0, JsDate.parse("Jan 8 2024 10:00 PST"))
        // 8.64E15 ms is the largest time value an ECMAScript Date allows. One millisecond more is
        // NaN, as in the list below.
        assertEquals(8.64E15, JsDate.parse("+275760-09-13T00:00:00Z"))
        // Without a zone the legacy forms are local time; two-digit years are 1950-2049.
        assertEquals(local(2024, 0, 8, 22), JsDate.parse("8 January 2024 10:00 pm"))
        // "99" becomes 1999, and month 11 is December.
        assertEquals(local(1999, 11, 31), JsDate.parse("12/31/99"))
        assertEquals(local(2024, 0, 8, 10), JsDate.parse("2024/01/08 10:00"))
        // Hour 24 is valid only with zero minutes. Month 13 is out of range, and empty input is
        // NaN.
        for (bad in listOf("2024-01-08T24:01", "2024-13-01", "hello", "5 x", "Jan 8 2024 +", "+275760-09-13T00:00:00.001Z", "")) {
            assertTrue(JsDate.parse(bad).isNaN(), bad)
        }
    }

    @Test
    fun `a syntax error points at the bad token`() {
        val error = assertThrows<PeleError> { render("gantt\n  dateFormat YYYY-MM-DD\n  : a1, 2024-01-01, 2d\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        // Column 3 is the colon, where the task title was expected.
        assertEquals(3, error.column)
    }
}
