package pele.diagrams.usecase

/**
 * Element captured by the parser.
 */
class DraftElement(
    override val id: String,
    override val label: DraftLabel,
    override val span: IntArray,
    override val generated: Boolean,
    val kind: String,
    val parent: DraftBoundary? = null,
    val shape: String? = null,
    val metadata: List<DraftProperty>? = null,
    val stereotype: String? = null,
    val classes: List<String>,
) : Named
