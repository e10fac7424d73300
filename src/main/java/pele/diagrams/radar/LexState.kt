/*
 * Mutable lexer cursor state; lastBrace starts at -2, below any string index.
 */
package pele.diagrams.radar

internal class LexState {
    var runFrom = 0
    var runEnd = 0
    var lastBrace = -2
}
