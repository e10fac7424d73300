package pele.diagrams.state

/** A style statement: an id and its style class. */
internal class StyleStmt(val id: String, val styleClass: String)
