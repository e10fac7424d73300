package pele.diagrams.treemap

import pele.svg.Accessible

/**
 * A parsed, layout-ready Treemap — the renderer's input: the root nodes and the
 * resolved `classDef`s.
 */
class TreemapModel(
    val type: String,
    val title: String?,
    override val accTitle: String?,
    override val accDescr: String?,
    val roots: List<TreemapNode>,
    val classes: Map<String, List<String>>,
) : Accessible
