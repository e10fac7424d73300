/*
 * Integer codes for the flowchart token kinds, numbered consecutively from 0 to 76. Each value
 * equals the index of that token's display name in TOKEN_NAMES, so adding or renumbering a
 * constant here needs the same change in that list.
 */
package pele.diagrams.flowchart

/**
 * The constants are Int, which matches the element type of Tokens.types.
 */
internal object T {
    /**
     * END is the end-of-input code, and its name in TOKEN_NAMES is "$end". ERROR's name there is
     * "INVALID", so these two display names differ from their identifiers.
     */
    const val END = 0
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
    /**
     * subgraph and end are lowercase, like the acc_ and direction_ codes, and TOKEN_NAMES uses the
     * same spelling for them.
     */
    const val subgraph = 21
    const val end = 22
    const val LINK_TARGET = 23
    const val NODIR = 24
    const val DIR = 25
    const val direction_tb = 26
    const val direction_bt = 27
    const val direction_rl = 28
    const val direction_lr = 29
    const val direction_td = 30
    const val LINK_ID = 31
    const val NUM = 32
    const val BRKT = 33
    const val STYLE_SEPARATOR = 34
    const val COLON = 35
    const val AMP = 36
    const val SEMI = 37
    const val COMMA = 38
    const val MULT = 39
    const val LINK = 40
    const val START_LINK = 41
    const val EDGE_TEXT = 42
    const val ELLIPSE_END = 43   // -)
    const val TEXT = 44
    const val ELLIPSE_START = 45 // (-
    const val STADIUMEND = 46
    const val STADIUMSTART = 47
    const val SUBROUTINEEND = 48
    const val SUBROUTINESTART = 49
    const val VERTEX_WITH_PROPS_START = 50
    const val TAGEND = 51
    const val CYLINDEREND = 52
    const val CYLINDERSTART = 53
    const val DOUBLECIRCLEEND = 54
    const val DOUBLECIRCLESTART = 55
    const val TRAPEND = 56
    const val INVTRAPEND = 57
    const val TRAPSTART = 58
    const val INVTRAPSTART = 59
    const val TAGSTART = 60
    const val UP = 61
    const val SEP = 62
    const val DOWN = 63
    const val NODE_STRING = 64
    const val MINUS = 65
    const val UNICODE_TEXT = 66
    const val PIPE = 67
    const val PE = 68     // )
    const val PS = 69     // (
    const val SQE = 70    // ]
    const val SQS = 71    // [
    const val DIAMOND_STOP = 72
    const val DIAMOND_START = 73
    const val NEWLINE = 74
    const val SPACE = 75
    /**
     * EOF (76) is a separate code from END (0).
     */
    const val EOF = 76
}
