package pele.diagrams.treemap

/**
 * The parsed Treemap AST: the title, accessibility texts and the parsed rows.
 */
class TreemapAst(
    var title: String? = null,
    var accTitle: String? = null,
    var accDescr: String? = null,
    val treemapRows: MutableList<TreemapRowsAst> = ArrayList(),
)
