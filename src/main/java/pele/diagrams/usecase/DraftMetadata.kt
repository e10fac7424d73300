package pele.diagrams.usecase

/**
 * Properties list stays mutable so entries can be appended after construction.
 */
class DraftMetadata(
    val target: String,
    val span: IntArray,
    val properties: MutableList<DraftProperty>,
    val statement: GraphStatement,
)
