/*
 * One timeline period: label, events, and its section's name and index.
 */
package pele.diagrams.timeline

public class TimelinePeriod(public val text: String, public val events: MutableList<String>, public val section: String, public val sectionIndex: Int)
