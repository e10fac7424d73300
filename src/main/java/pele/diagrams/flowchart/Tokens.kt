/*
 * Holds a token sequence as three lists, along with the printable names of the token codes. A code
 * from T selects its name by index in TOKEN_NAMES; for example, T.ELLIPSE_END, which is 43, prints
 * as "-)".
 */
package pele.diagrams.flowchart

/**
 * The constructor stores types, texts and starts exactly as given and does not check that their
 * lengths agree.
 */
internal class Tokens(val types: List<Int>, val texts: List<String>, val starts: List<Int>)

/**
 * Has 77 entries, one for each code 0 to 76 of T. The escaped "\$end" is the literal text $end,
 * index 1 reads "INVALID", and indexes 43 and 45 hold the literals "-)" and "(-" rather than
 * constant names.
 */
internal val TOKEN_NAMES: List<String> = listOf(
    "\$end", // 0
    "INVALID", // 1
    "acc_title", // 2
    "acc_title_value", // 3
    "acc_descr", // 4
    "acc_descr_value", // 5
    "acc_descr_multiline_value", // 6
    "SHAPE_DATA", // 7
    "CALLBACKNAME", // 8
    "CALLBACKARGS", // 9
    "MD_STR", // 10
    "STR", // 11
    "STYLE", // 12
    "DEFAULT", // 13
    "LINKSTYLE", // 14
    "INTERPOLATE", // 15
    "CLASSDEF", // 16
    "CLASS", // 17
    "HREF", // 18
    "CLICK", // 19
    "GRAPH", // 20
    "subgraph", // 21
    "end", // 22
    "LINK_TARGET", // 23
    "NODIR", // 24
    "DIR", // 25
    "direction_tb", // 26
    "direction_bt", // 27
    "direction_rl", // 28
    "direction_lr", // 29
    "direction_td", // 30
    "LINK_ID", // 31
    "NUM", // 32
    "BRKT", // 33
    "STYLE_SEPARATOR", // 34
    "COLON", // 35
    "AMP", // 36
    "SEMI", // 37
    "COMMA", // 38
    "MULT", // 39
    "LINK", // 40
    "START_LINK", // 41
    "EDGE_TEXT", // 42
    "-)", // 43
    "TEXT", // 44
    "(-", // 45
    "STADIUMEND", // 46
    "STADIUMSTART", // 47
    "SUBROUTINEEND", // 48
    "SUBROUTINESTART", // 49
    "VERTEX_WITH_PROPS_START", // 50
    "TAGEND", // 51
    "CYLINDEREND", // 52
    "CYLINDERSTART", // 53
    "DOUBLECIRCLEEND", // 54
    "DOUBLECIRCLESTART", // 55
    "TRAPEND", // 56
    "INVTRAPEND", // 57
    "TRAPSTART", // 58
    "INVTRAPSTART", // 59
    "TAGSTART", // 60
    "UP", // 61
    "SEP", // 62
    "DOWN", // 63
    "NODE_STRING", // 64
    "MINUS", // 65
    "UNICODE_TEXT", // 66
    "PIPE", // 67
    "PE", // 68
    "PS", // 69
    "SQE", // 70
    "SQS", // 71
    "DIAMOND_STOP", // 72
    "DIAMOND_START", // 73
    "NEWLINE", // 74
    "SPACE", // 75
    "EOF", // 76
)
