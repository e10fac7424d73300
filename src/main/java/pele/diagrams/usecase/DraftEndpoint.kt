package pele.diagrams.usecase

/**
 * Grammar endpoint captured by the parser.
 */
class DraftEndpoint(
    override val id: String,
    override val label: DraftLabel,
    override val span: IntArray,
    override val generated: Boolean,
    val declares: Boolean,
    val classed: Boolean,
) : Named
