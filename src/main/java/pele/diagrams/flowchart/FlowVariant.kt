/*
 * Defines the hooks one flowchart flavor supplies: a prepare step on the graph, a layout that
 * turns nodes and edges into a CompoundResult, and two optional drawing callbacks.
 */
package pele.diagrams.flowchart

import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.CompoundResult
import pele.layout.LayeredOptions
import pele.svg.ResolvedStyle
import pele.text.Label

/**
 * Per-flavor hooks: prepare, layout, and optional group drawing and filled
 * boxes.
 */
interface FlowVariant {
    val type: String
    fun prepare(graph: FlowGraph)
    fun layout(
        nodes: List<CNode>,
        edges: List<CEdge>,
        dir: String,
        opt: LayeredOptions,
        tight: Boolean
    ): CompoundResult
    /**
     * Both callbacks default to null, so a flavor need only override the ones it uses.
     */
    val drawGroup: ((
        n: CNode,
        lab: Label,
        rs: ResolvedStyle,
        classes: String,
        id: String,
        dir: String,
        icons: ((String) -> String)?
    ) -> String?)?
        get() = null
    val filledBox: ((n: CNode, dir: String) -> DoubleArray?)?
        get() = null
}
