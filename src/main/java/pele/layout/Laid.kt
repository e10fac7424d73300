package pele.layout

/** A laid-out graph: the given values, its layered nodes and edges, and its size. */
internal class Laid(val given: List<Double>, val lnodes: List<LNode>, val ledges: List<LEdge>, val size: LayeredResult)
