package pele.diagrams.wardley

/** A trend from a node toward a target position. */
class WardleyTrend(val nodeId: String, val targetX: Double, val targetY: Double)
