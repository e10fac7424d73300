package pele.diagrams.kanban

/** A kanban node: a card or, as [KanbanSection], a column. */
open class KanbanNode(
    var id: String,
    var level: Int,
    var label: String,
    var icon: String? = null,
    var assigned: String? = null,
    var ticket: String? = null,
    var priority: String? = null,
    var cssClasses: String? = null,
)
