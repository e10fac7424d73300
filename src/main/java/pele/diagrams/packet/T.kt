/*
 * Integer ids for the packet grammar's tokens, covering keywords, punctuation, accessibility and
 * title keywords, integers, strings and newlines.
 */
package pele.diagrams.packet

/** Token type ids. */
private object T {
    public const val packetBeta: Int = 0
    public const val packet: Int = 1
    public const val dash: Int = 2
    public const val plus: Int = 3
    public const val colon: Int = 4
    public const val accDescr: Int = 5
    public const val accTitle: Int = 6
    public const val title: Int = 7
    public const val int_: Int = 8
    public const val string: Int = 9
    public const val newline: Int = 10
}
