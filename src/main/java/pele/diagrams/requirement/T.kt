/*
 * Gives each grammar token a fixed integer id, from END at 0 to COMMA at 60, so lexer and parser
 * exchange tokens as plain ints. Each id is distinct and const values are inlined where used, so
 * changing one means recompiling every user.
 */
package pele.diagrams.requirement

/** Requirement-token numeric ids. */
object T {
    const val END = 0
    const val ERROR = 1
    const val title = 2
    const val acc_title = 3
    const val acc_title_value = 4
    const val acc_descr = 5
    const val acc_descr_value = 6
    const val acc_descr_multiline_value = 7
    /**
     * One token per layout direction keyword, in the order TB, BT, RL, LR.
     */
    const val direction_tb = 8
    const val direction_bt = 9
    const val direction_rl = 10
    const val direction_lr = 11
    const val NEWLINE = 12
    const val EOF = 13
    const val RD = 14
    const val STRUCT_START = 15
    const val STRUCT_STOP = 16
    const val STYLE_SEPARATOR = 17
    const val COLONSEP = 18
    const val ID = 19
    const val TEXT = 20
    const val RISK = 21
    const val VERIFYMTHD = 22
    /**
     * The six requirement-kind tokens, in the same order as the RequirementType constants.
     */
    const val REQUIREMENT = 23
    const val FUNCTIONAL_REQUIREMENT = 24
    const val INTERFACE_REQUIREMENT = 25
    const val PERFORMANCE_REQUIREMENT = 26
    const val PHYSICAL_REQUIREMENT = 27
    const val DESIGN_CONSTRAINT = 28
    /**
     * Risk tokens in the order of RiskLevel: low, medium, high.
     */
    const val LOW_RISK = 29
    const val MED_RISK = 30
    const val HIGH_RISK = 31
    /**
     * The four verification-method tokens.
     */
    const val VERIFY_ANALYSIS = 32
    const val VERIFY_DEMONSTRATION = 33
    const val VERIFY_INSPECTION = 34
    const val VERIFY_TEST = 35
    const val ELEMENT = 36
    /**
     * The seven relationship keyword tokens, each a kind of link between two nodes.
     */
    const val CONTAINS = 37
    const val COPIES = 38
    const val DERIVES = 39
    const val SATISFIES = 40
    const val VERIFIES = 41
    const val REFINES = 42
    const val TRACES = 43
    const val TYPE = 44
    const val DOCREF = 45
    const val STYLE = 46
    const val CLASSDEF = 47
    const val CLASS = 48
    const val ALPHA = 49
    const val COLON = 50
    const val SEMICOLON = 51
    const val PERCENT = 52
    const val MINUS = 53
    const val BRKT = 54
    /**
     * Arrow-end and line tokens from which relationship arrows are built.
     */
    const val END_ARROW_L = 55
    const val END_ARROW_R = 56
    const val LINE = 57
    const val qString = 58
    const val unqString = 59
    const val COMMA = 60
}
