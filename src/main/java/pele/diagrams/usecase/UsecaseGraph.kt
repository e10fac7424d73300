/*
 * Groups mutable node and edge lists that callers can append to.
 */
package pele.diagrams.usecase

class UsecaseGraph(val nodes: MutableList<UsecaseGraphNode>, val edges: MutableList<UsecaseGraphEdge>)
