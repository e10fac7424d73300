package pele.diagrams.railroad

/**
 * One rule of a railroad grammar diagram.
 */
internal class RailroadRule(val name: String, val definition: RailroadNode)
