package pele.layout

/** A part of the graph with its node and edge lists and its bounds. */
internal class Part(val nodes: MutableList<CNode>, val edges: MutableList<CEdge>, var left: Double, var top: Double, var right: Double, var bottom: Double)
