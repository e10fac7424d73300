package pele.diagrams.gantt

/** The raw task fields. */
class GanttTaskRaw(
    var data: String,
    var start: String?,
    var end: String,
)
