package pele.diagrams.treemap

/** A leaf or section in the parsed tree. */
sealed class TreemapItemAst {
    /**
     * Every leaf and section has a name; its class selector may be set after construction.
     */
    abstract val name: String
    abstract var classSelector: String?
}
