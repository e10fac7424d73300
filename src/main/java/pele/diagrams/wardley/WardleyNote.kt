package pele.diagrams.wardley

/** A note with a map position. */
class WardleyNote(val text: String, val x: Double, val y: Double)
