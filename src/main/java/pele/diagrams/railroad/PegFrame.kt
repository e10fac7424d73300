/*
 * Parser state for one open group: its choice, current alternative, wrapper and prefix.
 */
package pele.diagrams.railroad

internal class PegFrame(val choice: PegChoice, var sequence: PegSequence, val node: PegPrimary?, val operator: String?)
