package pele.diagrams.state

/** A `direction TB|BT|RL|LR` statement; [value] is rewritten when the db's direction is set. */
internal class DirectionStmt(var value: String)
