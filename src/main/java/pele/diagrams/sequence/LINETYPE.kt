/*
 * Integer codes for the line type of a message or block marker. Plain arrows use 0 to 6, block and
 * other markers use 10 to 32, and two-headed arrows use 33 to 34. Half-arrow variants use 41 to
 * 61. The codes are not contiguous, so code must not assume a dense range.
 */
package pele.diagrams.sequence

object LINETYPE {
    const val SOLID = 0
    const val DOTTED = 1
    const val NOTE = 2
    const val SOLID_CROSS = 3
    const val DOTTED_CROSS = 4
    const val SOLID_OPEN = 5
    const val DOTTED_OPEN = 6
    /**
     * Codes 10 to 32 mix block start, else and end markers with activation, point-head and
     * autonumber codes; 7 to 9 are unassigned.
     */
    const val LOOP_START = 10
    const val LOOP_END = 11
    const val ALT_START = 12
    const val ALT_ELSE = 13
    const val ALT_END = 14
    const val OPT_START = 15
    const val OPT_END = 16
    const val ACTIVE_START = 17
    const val ACTIVE_END = 18
    const val PAR_START = 19
    const val PAR_AND = 20
    const val PAR_END = 21
    const val RECT_START = 22
    const val RECT_END = 23
    const val SOLID_POINT = 24
    const val DOTTED_POINT = 25
    const val AUTONUMBER = 26
    const val CRITICAL_START = 27
    const val CRITICAL_OPTION = 28
    const val CRITICAL_END = 29
    const val BREAK_START = 30
    const val BREAK_END = 31
    const val PAR_OVER_START = 32
    /**
     * Codes 35 to 40 are unassigned.
     */
    const val BIDIRECTIONAL_SOLID = 33
    const val BIDIRECTIONAL_DOTTED = 34
    const val SOLID_TOP = 41
    const val SOLID_BOTTOM = 42
    const val STICK_TOP = 43
    const val STICK_BOTTOM = 44
    const val SOLID_ARROW_TOP_REVERSE = 45
    const val SOLID_ARROW_BOTTOM_REVERSE = 46
    const val STICK_ARROW_TOP_REVERSE = 47
    const val STICK_ARROW_BOTTOM_REVERSE = 48
    /**
     * Each dotted variant is its solid counterpart plus ten, e.g. SOLID_TOP 41 becomes
     * SOLID_TOP_DOTTED 51; 49 and 50 are unassigned.
     */
    const val SOLID_TOP_DOTTED = 51
    const val SOLID_BOTTOM_DOTTED = 52
    const val STICK_TOP_DOTTED = 53
    const val STICK_BOTTOM_DOTTED = 54
    const val SOLID_ARROW_TOP_REVERSE_DOTTED = 55
    const val SOLID_ARROW_BOTTOM_REVERSE_DOTTED = 56
    const val STICK_ARROW_TOP_REVERSE_DOTTED = 57
    const val STICK_ARROW_BOTTOM_REVERSE_DOTTED = 58
    /**
     * The central-connection codes 59 to 61 have no dotted variant.
     */
    const val CENTRAL_CONNECTION = 59
    const val CENTRAL_CONNECTION_REVERSE = 60
    const val CENTRAL_CONNECTION_DUAL = 61
}
