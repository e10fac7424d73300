/*
 * Read-only view of a parsed kanban: its type, optional title and columns.
 */
package pele.diagrams.kanban

interface KanbanModel {
    val type: String
    val title: String?
    val sections: List<KanbanSection>
}
