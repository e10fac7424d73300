package pele.diagrams.agentflow

/**
 * Parallel lists describing a token stream.
 */
class Tokens(
    val types: List<Int>,
    val texts: List<String>,
    val starts: List<Int>,
    val locs: List<Int>,
)

/**
 * Display names of the token types, indexed by the constants in [T].
 */
val TOKEN_NAMES: List<String> = listOf(
    "\$end", "INVALID", "acc_title", "acc_title_value",
    "acc_descr", "acc_descr_value", "acc_descr_multiline_value",
    "SHAPE_DATA", "CALLBACKNAME", "CALLBACKARGS", "MD_STR",
    "STR", "STYLE", "DEFAULT", "LINKSTYLE", "INTERPOLATE",
    "CLASSDEF", "CLASS", "HREF", "CLICK", "GRAPH", "flow",
    "connector", "global", "end", "LINK_TARGET", "NODIR", "DIR",
    "direction_tb", "direction_bt", "direction_rl", "direction_lr",
    "direction_td", "LINK_ID", "NUM", "BRKT", "STYLE_SEPARATOR",
    "COLON", "AMP", "SEMI", "COMMA", "MULT", "LINK", "START_LINK",
    "EDGE_TEXT", "-)", "TEXT", "(-", "STADIUMEND", "STADIUMSTART",
    "SUBROUTINEEND", "SUBROUTINESTART", "VERTEX_WITH_PROPS_START",
    "TAGEND", "CYLINDEREND", "CYLINDERSTART", "DOUBLECIRCLEEND",
    "DOUBLECIRCLESTART", "TRAPEND", "INVTRAPEND", "TRAPSTART",
    "INVTRAPSTART", "TAGSTART", "UP", "SEP", "DOWN", "COMMENT",
    "NODE_STRING", "MINUS", "UNICODE_TEXT", "PIPE", "PE", "PS",
    "SQE", "SQS", "DIAMOND_STOP", "DIAMOND_START", "NEWLINE",
    "SPACE", "EOF",
)
