package pele.diagrams.kanban

import pele.text.Label

/** Internal: vertical layout geometry for one kanban card. */
internal class Card(
    val item: KanbanNode,
    val label: Label,
    val ticket: Label,
    val assigned: Label,
    val meta: Double,
    val height: Double,
)
