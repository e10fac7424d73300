package pele.diagrams.architecture

import pele.svg.Accessible

/**
 * In-memory model of an architecture diagram. Populated from an [ArchitectureAst] and consumed by
 * the renderer.
 */
public interface ArchitectureModel : Accessible {
    /** Diagram type token. */
    public val type: String

    /**
     * Null when the source gave no title or an empty one.
     */
    public val title: String?

    override val accTitle: String?

    override val accDescr: String?

    /** Services + junctions, id-keyed. */
    public val nodes: Map<String, ArchNode>

    /** Groups, id-keyed. */
    public val groups: Map<String, ArchGroup>

    /** Edges, in source order. */
    public val edges: List<ArchEdge>

    /** Recorded layout hints (`align <d>: …`), in source order. */
    public val layoutHints: List<ArchLayoutHint>
}
