package pele.diagrams.state

/** An `applyClass` statement: the [styleClass] applied to [id]. */
public class ApplyClassStmt(public val id: String, public val styleClass: String)
