package pele.diagrams.state

/** One edge between two states. */
class StateRelation(val id1: String, val id2: String, val relationTitle: String? = null)
