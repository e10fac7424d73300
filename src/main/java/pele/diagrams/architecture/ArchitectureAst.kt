package pele.diagrams.architecture

/**
 * A parsed architecture diagram — a flat list of [ServiceAst] / [JunctionAst] / [GroupAst] / [EdgeAst]
 * / [AlignmentAst] declarations + optional accessibility + title fields.
 */
internal class ArchitectureAst(
    public var title: String? = null,
    public var accTitle: String? = null,
    public var accDescr: String? = null,
    public val groups: MutableList<GroupAst> = mutableListOf(),
    public val services: MutableList<ServiceAst> = mutableListOf(),
    public val junctions: MutableList<JunctionAst> = mutableListOf(),
    public val edges: MutableList<EdgeAst> = mutableListOf(),
    public val alignments: MutableList<AlignmentAst> = mutableListOf(),
)
