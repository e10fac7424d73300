package pele.diagrams.agentflow

/** A `direction XX` statement inside a `flow` block; [value] is the normalised direction. */
internal class DirStatement(val value: String)
