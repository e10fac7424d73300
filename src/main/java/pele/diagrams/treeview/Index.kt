/*
 * Exposes the treeView diagram as one object implementing Diagram, so callers reach parsing and
 * rendering through its type, parse and render members.
 */
package pele.diagrams.treeview

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The treeView diagram plug-in module. */
val treeView: Diagram<TreeViewModel> = object : Diagram<TreeViewModel> {
    override val type = "treeView"

    // The source is read by readTreeView first, and its result goes with the title to
    // buildTreeView.
    override fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): TreeViewModel = buildTreeView(readTreeView(source), title)

    override fun render(
        model: TreeViewModel,
        config: Map<String, Any?>,
        options: RenderOptions,
    ): Rendered = renderTreeView(model, config, options)
}
