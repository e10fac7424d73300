/*
 * Holds a node together with two integer values, depth and parent, and has no behaviour of its
 * own.
 */
package pele.diagrams.ishikawa

internal class Pending(val node: IshikawaNode, val depth: Int, val parent: Int)
