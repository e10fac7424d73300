package pele.diagrams.railroad

/**
 * One rule of a railroad grammar diagram.
 */
class RailroadRule(val name: String, val definition: RailroadNode)
