package pele.diagrams.agentflow

import pele.text.Label

/** An edge held together with its label and source/destination indices. */
internal class Held(val edge: GraphEdge, val label: Label, val src: Int, val dst: Int)
