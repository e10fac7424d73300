package pele.diagrams.usecase

/**
 * Boundary captured by the parser.
 */
class DraftBoundary(
    override val id: String,
    override val label: DraftLabel,
    override val span: IntArray,
    override val generated: Boolean,
    val classes: MutableList<String>,
) : Named
