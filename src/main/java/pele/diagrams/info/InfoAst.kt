package pele.diagrams.info

/** The parsed `info` document: the directives the grammar accepts, each with the value its token carries. */
public class InfoAst(
    public var title: String? = null,
    public var accTitle: String? = null,
    public var accDescr: String? = null,
)
