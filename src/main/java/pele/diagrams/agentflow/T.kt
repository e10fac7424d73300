/*
 * Gives each token type a fixed integer from 0 to 79, so a value in Tokens.types can be compared
 * against a named constant and used directly as an index into TOKEN_NAMES. The values are dense
 * and in order, and TOKEN_NAMES has exactly 80 entries. Inserting, removing or reordering a
 * constant without the same change to TOKEN_NAMES shifts every later display name.
 */
package pele.diagrams.agentflow

/**
 * Numeric token type constants; each value is the index of the token's
 * name in TOKEN_NAMES.
 */
object T {
    /**
     * END (0) and EOF (79) are separate types; TOKEN_NAMES shows END as "$end".
     */
    const val END = 0
    /**
     * TOKEN_NAMES[1] is "INVALID", so this type is displayed under that name rather than "ERROR".
     */
    const val ERROR = 1
    const val acc_title = 2
    const val acc_title_value = 3
    const val acc_descr = 4
    const val acc_descr_value = 5
    const val acc_descr_multiline_value = 6
    const val SHAPE_DATA = 7
    const val CALLBACKNAME = 8
    const val CALLBACKARGS = 9
    const val MD_STR = 10
    const val STR = 11
    const val STYLE = 12
    const val DEFAULT = 13
    const val LINKSTYLE = 14
    const val INTERPOLATE = 15
    const val CLASSDEF = 16
    const val CLASS = 17
    const val HREF = 18
    const val CLICK = 19
    const val GRAPH = 20
    const val flow = 21
    const val connector = 22
    const val global = 23
    /**
     * Lowercase end (24) is a different type from END (0), even though the names differ only in
     * case.
     */
    const val end = 24
    const val LINK_TARGET = 25
    const val NODIR = 26
    const val DIR = 27
    const val direction_tb = 28
    const val direction_bt = 29
    const val direction_rl = 30
    const val direction_lr = 31
    const val direction_td = 32
    const val LINK_ID = 33
    const val NUM = 34
    const val BRKT = 35
    const val STYLE_SEPARATOR = 36
    const val COLON = 37
    const val AMP = 38
    const val SEMI = 39
    const val COMMA = 40
    const val MULT = 41
    const val LINK = 42
    const val START_LINK = 43
    const val EDGE_TEXT = 44
    /**
     * ELLIPSE_END and ELLIPSE_START (47) display as "-)" and "(-" rather than under their constant
     * names.
     */
    const val ELLIPSE_END = 45
    const val TEXT = 46
    const val ELLIPSE_START = 47
    const val STADIUMEND = 48
    const val STADIUMSTART = 49
    const val SUBROUTINEEND = 50
    const val SUBROUTINESTART = 51
    const val VERTEX_WITH_PROPS_START = 52
    const val TAGEND = 53
    const val CYLINDEREND = 54
    const val CYLINDERSTART = 55
    const val DOUBLECIRCLEEND = 56
    const val DOUBLECIRCLESTART = 57
    const val TRAPEND = 58
    const val INVTRAPEND = 59
    const val TRAPSTART = 60
    const val INVTRAPSTART = 61
    const val TAGSTART = 62
    const val UP = 63
    const val SEP = 64
    const val DOWN = 65
    const val COMMENT = 66
    const val NODE_STRING = 67
    const val MINUS = 68
    const val UNICODE_TEXT = 69
    const val PIPE = 70
    const val PE = 71
    const val PS = 72
    const val SQE = 73
    const val SQS = 74
    const val DIAMOND_STOP = 75
    const val DIAMOND_START = 76
    const val NEWLINE = 77
    const val SPACE = 78
    /**
     * This is the highest value, and TOKEN_NAMES[79] is "EOF"; a type added after it needs a
     * matching name appended to TOKEN_NAMES.
     */
    const val EOF = 79
}
