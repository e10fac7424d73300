/*
 * A column copies a node's fields and keeps its cards in source order.
 */
package pele.diagrams.kanban

class KanbanSection(node: KanbanNode) :
    KanbanNode(node.id, node.level, node.label, node.icon, node.assigned, node.ticket, node.priority, node.cssClasses) {
    val items: MutableList<KanbanNode> = mutableListOf()
}
