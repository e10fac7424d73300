package pele.diagrams.state

/** A `classDef` statement: a class [id] and its [classes]. */
public class ClassDefStmt(public val id: String, public val classes: String)
