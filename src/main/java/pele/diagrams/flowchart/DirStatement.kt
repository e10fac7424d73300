package pele.diagrams.flowchart

/** A `direction XX` statement inside a subgraph; [value] is the normalised direction. */
internal class DirStatement(val value: String)
