/*
 * Builds the kanban column/card tree as the shared outline parser calls addNode and decorateNode
 * in source order. The first node's indent level becomes the column level. Nodes at that level
 * open a new KanbanSection, and other nodes become cards in the latest section. last tracks the
 * newest node so that decorations apply to it. A node shallower than the column level is
 * remembered and rejected when the next node arrives.
 */
package pele.diagrams.kanban

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.diagrams.common.Decoration
import pele.diagrams.common.OutlineDb
import pele.js.isTruthy
import pele.js.jsString
import pele.util.parseYaml

/**
 * Kanban data store: the column/card tree, node decoration and CSS classes.
 */
internal class KanbanDb : KanbanModel, OutlineDb {
    override val type: String = "kanban"

    override var title: String? = null

    override val sections: MutableList<KanbanSection> = mutableListOf()

    private var last: KanbanNode? = null
    private var sectionLevel = 0
    private var misplaced: KanbanNode? = null

    override fun getType(start: String, end: String): Int = pele.diagrams.common.getType(start, end)

    override fun addNode(level: Int, id: String, descr: String, type: Int, shapeData: String?) {
        val node = KanbanNode(id, level, descr)

        if (shapeData != null) {
            // Single-line metadata is wrapped in braces so YAML reads it as a mapping; for
            // example, shape: rect becomes {\nshape: rect\n}. Multi-line text only gets a trailing
            // newline.
            val yaml = if (shapeData.contains('\n')) "$shapeData\n" else "{\n$shapeData\n}"
            var doc: Any? = null
            try {
                doc = parseYaml(yaml)
            } catch (e: Exception) {
                throw PeleError(
                    "Metadata of \"${node.id}\" is not valid YAML. ${e.message}",
                    PeleErrorCode.SYNTAX,
                    info = PeleErrorInfo("kanban"),
                )
            }
            if (doc is Map<*, *>) {
                val shape = if (doc["shape"].isTruthy()) doc["shape"].jsString() else ""
                // Rejects shape names with uppercase letters or underscores; an absent shape
                // becomes empty and passes.
                if (shape != shape.lowercase() || '_' in shape) {
                    throw PeleError(
                        "No such shape: $shape. Shape names should be lowercase.",
                        PeleErrorCode.SEMANTIC,
                        info = PeleErrorInfo("kanban"),
                    )
                }
                if (doc["label"].isTruthy()) node.label = doc["label"].jsString()
                if (doc["icon"].isTruthy()) node.icon = doc["icon"].jsString()
                if (doc["assigned"].isTruthy()) node.assigned = doc["assigned"].jsString()
                if (doc["ticket"].isTruthy()) node.ticket = doc["ticket"].jsString()
                if (doc["priority"].isTruthy()) node.priority = doc["priority"].jsString()
            }
        }

        // The check runs on the call after the misplaced node was added, and the error names that
        // earlier node.
        val m = misplaced
        if (m != null) {
            throw PeleError(
                "Items without section detected, found section (\"${m.label}\")",
                PeleErrorCode.SEMANTIC,
                info = PeleErrorInfo("kanban"),
            )
        }

        // Example: a first node at level 2 fixes sectionLevel at 2. Later level-2 nodes become
        // columns and level-4 nodes become cards.
        if (sections.isEmpty()) sectionLevel = level
        if (level == sectionLevel) {
            val section = KanbanSection(node)
            last = section
            sections.add(section)
        } else {
            last = node
            sections[sections.lastIndex].items.add(node)
            if (level < sectionLevel) misplaced = node
        }
    }

    override fun decorateNode(decoration: Decoration) {
        // A decoration that comes before any node is dropped, and an empty icon or class keeps the
        // existing value.
        val node = last ?: return
        if (!decoration.icon.isNullOrEmpty()) node.icon = decoration.icon
        if (!decoration.`class`.isNullOrEmpty()) node.cssClasses = decoration.`class`
    }
}
