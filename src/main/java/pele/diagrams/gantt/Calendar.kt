package pele.diagrams.gantt

/**
 * A calendar unit used to step dates.
 *
 * @property floor snaps a date to the start of its unit
 * @property offset moves a date by a number of units
 * @property field reads the date part that [cycle] applies to; null when
 *   the unit has no period
 * @property cycle size of the [field] period
 * @property ms fixed length of one unit in milliseconds
 */
internal data class Calendar(
    val floor: (JsDate) -> Unit,
    val offset: (JsDate, Double) -> Unit,
    val field: ((JsDate) -> Double)?,
    val cycle: Double,
    val ms: Double,
)
