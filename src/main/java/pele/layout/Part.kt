package pele.layout

/** A part of the graph with its node and edge lists and its bounds. */
internal class Part(val nodes: List<CNode>, val edges: List<CEdge>, var left: Double, var top: Double, var right: Double, var bottom: Double)
