package pele.diagrams.state

/** `a --> b[: description]`. */
class RelationStmt(val state1: StateStmt, val state2: StateStmt, val description: String? = null)
