package pele.diagrams.state

/** Note attached to a state. */
class StateNote(var position: String? = null, val text: String)
