/*
 * Integer token types shared by tokenize and parseEr; the parser compares against them and uses
 * them to index TOKEN_NAMES and key CARDINALITY.
 */
package pele.diagrams.er

object T {
    const val END = 0
    /**
     * When fail meets this type, it reports a lexical error with no expected-token text.
     */
    const val ERROR = 1
    const val ER_DIAGRAM = 2
    const val EOF = 3
    const val NEWLINE = 4
    const val COLON = 5
    const val STYLE_SEPARATOR = 6
    const val BLOCK_START = 7
    const val BLOCK_STOP = 8
    const val SQS = 9
    const val SQE = 10
    const val acc_title = 11
    const val acc_title_value = 12
    const val acc_descr = 13
    const val acc_descr_value = 14
    const val acc_descr_multiline_value = 15
    const val END_KW = 16
    const val SUBGRAPH = 17
    /**
     * These four must stay consecutive and in this order, because the parser indexes DIRECTIONS by
     * subtracting direction_tb.
     */
    const val direction_tb = 18
    const val direction_bt = 19
    const val direction_rl = 20
    const val direction_lr = 21
    const val CLASSDEF = 22
    const val UNICODE_TEXT = 23
    const val STYLE_TEXT = 24
    const val COMMA = 25
    const val CLASS = 26
    const val STYLE = 27
    const val SEMI = 28
    const val NUM = 29
    const val BRKT = 30
    const val ENTITY_NAME = 31
    const val DECIMAL_NUM = 32
    const val ENTITY_ONE = 33
    const val ATTRIBUTE_WORD = 34
    const val ATTRIBUTE_KEY = 35
    const val COMMENT = 36
    /**
     * These five are the CARDINALITY keys, and finding any of them after an entity name starts a
     * relationship.
     */
    const val ZERO_OR_ONE = 37
    const val ZERO_OR_MORE = 38
    const val ONE_OR_MORE = 39
    const val ONLY_ONE = 40
    const val MD_PARENT = 41
    const val NON_IDENTIFYING = 42
    const val IDENTIFYING = 43
    const val WORD = 44
    const val CHAR = 45
}
