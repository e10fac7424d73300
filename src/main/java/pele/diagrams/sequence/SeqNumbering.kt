package pele.diagrams.sequence

/**
 * Autonumber settings: optional start and step, and whether numbers are shown.
 */
class SeqNumbering(val start: Double?, val step: Double?, val visible: Boolean)
