/*
 * Integer token ids numbered 0 to 78 in a row with no gaps. TOKEN_NAMES is indexed by these ids,
 * so each id's display name is found at that same position. Adding, removing or renumbering an id
 * means changing TOKEN_NAMES as well.
 */
package pele.diagrams.sequence

internal object T {
    /**
     * TOKEN_NAMES shows this id as "$end".
     */
    const val END = 0
    const val ERROR = 1
    const val INVALID = 2
    const val NEWLINE = 3
    const val SD = 4
    const val create = 5
    const val box = 6
    const val restOfLine = 7
    const val end = 8
    const val autonumber = 9
    const val NUM = 10
    const val off = 11
    const val activate = 12
    const val deactivate = 13
    const val title = 14
    const val legacy_title = 15
    const val acc_title = 16
    const val acc_title_value = 17
    const val acc_descr = 18
    const val acc_descr_value = 19
    const val acc_descr_multiline_value = 20
    const val loop = 21
    const val rect = 22
    const val opt = 23
    const val alt = 24
    const val par = 25
    const val par_over = 26
    const val critical = 27
    /**
     * Named with a trailing underscore because break is a Kotlin keyword, while TOKEN_NAMES shows
     * it as "break".
     */
    const val break_ = 28
    const val option = 29
    const val and = 30
    /**
     * Named with a trailing underscore because else is a Kotlin keyword.
     */
    const val else_ = 31
    const val participant = 32
    const val AS = 33
    const val participant_actor = 34
    const val destroy = 35
    const val note = 36
    const val over = 37
    const val links = 38
    const val link = 39
    const val properties = 40
    const val details = 41
    /**
     * In TOKEN_NAMES, ids 42, 45 and 46 appear as the literal symbols ",", "+" and "-".
     */
    const val COMMA = 42
    const val left_of = 43
    const val right_of = 44
    const val PLUS = 45
    const val MINUS = 46
    /**
     * TOKEN_NAMES shows this id as "()" rather than by its constant name.
     */
    const val CENTRAL = 47
    const val ACTOR = 48
    const val CONFIG_START = 49
    const val CONFIG_CONTENT = 50
    const val CONFIG_END = 51
    const val TXT = 52
    const val SOLID_OPEN_ARROW = 53
    const val DOTTED_OPEN_ARROW = 54
    const val SOLID_ARROW = 55
    const val BIDIRECTIONAL_SOLID_ARROW = 56
    const val DOTTED_ARROW = 57
    const val BIDIRECTIONAL_DOTTED_ARROW = 58
    const val SOLID_CROSS = 59
    const val DOTTED_CROSS = 60
    const val SOLID_POINT = 61
    const val DOTTED_POINT = 62
    /**
     * From here to id 78 there are sixteen ids. Each combines SOLID or STICK with TOP or BOTTOM,
     * in four forms: plain, _DOTTED, _REVERSE and _REVERSE_DOTTED.
     */
    const val SOLID_ARROW_TOP = 63
    const val SOLID_ARROW_BOTTOM = 64
    const val STICK_ARROW_TOP = 65
    const val STICK_ARROW_BOTTOM = 66
    const val SOLID_ARROW_TOP_DOTTED = 67
    const val SOLID_ARROW_BOTTOM_DOTTED = 68
    const val STICK_ARROW_TOP_DOTTED = 69
    const val STICK_ARROW_BOTTOM_DOTTED = 70
    const val SOLID_ARROW_TOP_REVERSE = 71
    const val SOLID_ARROW_BOTTOM_REVERSE = 72
    const val STICK_ARROW_TOP_REVERSE = 73
    const val STICK_ARROW_BOTTOM_REVERSE = 74
    const val SOLID_ARROW_TOP_REVERSE_DOTTED = 75
    const val SOLID_ARROW_BOTTOM_REVERSE_DOTTED = 76
    const val STICK_ARROW_TOP_REVERSE_DOTTED = 77
    const val STICK_ARROW_BOTTOM_REVERSE_DOTTED = 78
}
