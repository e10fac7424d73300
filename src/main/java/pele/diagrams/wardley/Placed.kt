package pele.diagrams.wardley

/**
 * A node at its pixel position; x and y stay mutable so a pipeline can move its parent above the
 * members. Compared by identity.
 */
internal class Placed(var x: Double, var y: Double, val node: WardleyNode)
