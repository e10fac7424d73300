package pele.diagrams.usecase

/**
 * Metadata properties given to one target, with the statement that holds them.
 */
class DraftMetadata(
    val target: String,
    val span: IntArray,
    val properties: List<DraftProperty>,
    val statement: GraphStatement,
)
