/*
 * Stack entry pairing an open section node with its indentation level.
 */
package pele.diagrams.treemap

internal class Level(val node: TreemapNode, val level: Double)
