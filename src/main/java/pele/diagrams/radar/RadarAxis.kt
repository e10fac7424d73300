package pele.diagrams.radar

/**
 * One axis of the model; the label falls back to the name when the source gives none.
 */
class RadarAxis(val name: String, val label: String)
