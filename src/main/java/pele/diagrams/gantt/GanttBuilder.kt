package pele.diagrams.gantt

/**
 * Receives parsed diagram statements from the Gantt parser.
 */
public interface GanttBuilder {
    /** Sets the format used to read task dates. */
    public fun setDateFormat(txt: String)

    /** Requests inclusive end-date mode. */
    public fun enableInclusiveEndDates(): Unit

    /** Handles the `topAxis` statement. */
    public fun TopAxis(): Unit

    /** Sets the axis format. */
    public fun setAxisFormat(txt: String)

    /** Sets the tick interval. */
    public fun setTickInterval(txt: String)

    /** Sets the excluded days. */
    public fun setExcludes(txt: String)

    /** Sets the included days. */
    public fun setIncludes(txt: String)

    /** Sets the today marker. */
    public fun setTodayMarker(txt: String)

    /** Sets the weekday statement. */
    public fun setWeekday(txt: String)

    /** Sets the weekend statement. */
    public fun setWeekend(txt: String)

    /** Receives the diagram title. */
    public fun setDiagramTitle(txt: String)

    /** Receives the accessible title. */
    public fun setAccTitle(txt: String)

    /** Receives the accessible description. */
    public fun setAccDescription(txt: String)

    /** Starts a new section. */
    public fun addSection(txt: String)

    /** Adds a task from its description and scheduling data. */
    public fun addTask(descr: String, data: String)

    /** Records a click callback statement for one or more task ids. */
    public fun setClickEvent(ids: String, functionName: String, functionArgs: String?): Unit

    /** Records a link statement for one or more task ids. */
    public fun setLink(ids: String, link: String): Unit
}
