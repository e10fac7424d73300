/*
 * Holds a source span by its first and last line and column.
 */
package pele.diagrams.agentflow

class Loc(val first_line: Int, val first_column: Int, val last_line: Int, val last_column: Int)
