package pele.diagrams.gantt

/**
 * A parsed date format string.
 *
 * @property format the date format string this entry was compiled from
 * @property steps ordered steps producing the timestamp, or null
 */
internal class Compiled(
    val format: String,
    val steps: List<Step>?,
)
