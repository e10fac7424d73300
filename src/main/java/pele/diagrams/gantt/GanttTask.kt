package pele.diagrams.gantt

/** A single Gantt task. */
class GanttTask(
    var id: String,
    var task: String,
    var section: String, // section identifier
    var startTime: JsDate?,
    var endTime: JsDate?,
    var renderEndTime: JsDate?,
    var manualEndTime: Boolean,
    var processed: Boolean,
    var active: Boolean,
    var done: Boolean,
    var crit: Boolean,
    var milestone: Boolean,
    var vert: Boolean,
    var order: Int,
    var classes: MutableList<String>,
    var prevTaskId: String?,
    var raw: GanttTaskRaw,
)
