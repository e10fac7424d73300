/*
 * Sealed base for row AST variants, so a `when` over them can be exhaustive.
 */
package pele.diagrams.treemap

sealed class TreemapRowsAst
