package pele.diagrams.gantt

import pele.text.Label

/**
 * One task's precomputed bar: its pixel extent within its row slot, the
 * text label and where that label sits.
 *
 * @property task the task this bar draws
 * @property label the text painted on or beside the bar
 * @property row the row slot the task was placed in
 * @property x0 left pixel edge of the bar
 * @property x1 right pixel edge of the bar
 * @property labelX horizontal anchor of the label text
 * @property inside whether [label] is painted inside the bar or outside it
 */
internal class Bar(
    val task: GanttTask,
    val label: Label,
    val row: Int,
    val x0: Double,
    val x1: Double,
    val labelX: Double,
    val inside: Boolean,
)
