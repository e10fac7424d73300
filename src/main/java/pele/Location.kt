package pele

/**
 * A location in the original input: a one-based [line] (and [column]) and a
 * [snippet] showing the line with a caret under [column] below it.
 */
data class Location(val line: Int, val column: Int, val snippet: String)
