@file:JvmName("TypesKt")

package pele.diagrams.er

/** A `direction` statement inside a subgraph body; carries the direction for that group. */
internal class DirStmt(val value: String)
