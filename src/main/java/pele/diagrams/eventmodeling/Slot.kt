package pele.diagrams.eventmodeling

/**
 * All fields are read-only and fixed once the slot is built.
 */
internal class Slot(val y: Double, val h: Double, val w: Double, val index: Int, val lane: Double)
