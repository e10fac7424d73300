package pele.diagrams.gantt

/** The Gantt model interface. */
interface GanttModel {
    /** The diagram type, `"gantt"`. */
    val type: String

    /** The diagram title. */
    val title: String?

    /** The diagram accessibility title. */
    val accTitle: String?

    /** The diagram accessibility description. */
    val accDescr: String?

    /** The input date format. */
    val dateFormat: String

    /** The axis label format. */
    val axisFormat: String

    /** The axis tick interval, if set. */
    val tickInterval: String?

    /** The today marker setting. */
    val todayMarker: String

    /** The included dates. */
    val includes: List<String>

    /** The excluded dates. */
    val excludes: List<String>

    /** Whether end dates are inclusive. */
    val inclusiveEndDates: Boolean

    /** Whether the axis is drawn at the top. */
    val topAxis: Boolean

    /** The display mode. */
    val displayMode: String

    /** The weekday setting, if set. */
    val weekday: String?

    /** The weekend setting. */
    val weekend: String

    /** The section names. */
    val sections: List<String>

    /** The task links. */
    val links: Map<String, String>

    /** The Gantt tasks. */
    val tasks: List<GanttTask>

    /** Gantt tasks, optionally relative to time [now]. */
    fun getTasks(now: Double? = null): List<GanttTask>
}
