package pele.diagrams.mindmap

/** Parsed mindmap document: an indentation tree. */
interface MindmapModel {
    val type: String
    /**
     * Null when the caller gave no title.
     */
    val title: String?
    val nodes: List<MindmapNode>
}
