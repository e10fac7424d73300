/*
 * Holds three integer lists: token types, start positions and end positions.
 */
package pele.diagrams.ishikawa

class Tokens(val types: List<Int>, val starts: List<Int>, val ends: List<Int>)
